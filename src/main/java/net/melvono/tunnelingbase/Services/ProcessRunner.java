/*
 * Starts a command line as a native process through the shadowsocks exec helper, keeps its pid,
 * and later stops it by that pid and by a pid read from a given file. The pid stays -1 until start
 * runs, so kill does nothing before then. start, kill and getPid are synchronized on the instance,
 * so pid is never read while it is being updated.
 */
package net.melvono.tunnelingbase.Services;

import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import timber.log.Timber;

class ProcessRunner {
    private String[] command;
    private int pid = -1;
    private String name;

    public ProcessRunner(String name, String[] command) {
        this.command = command;
        this.name = name;
    }

    public synchronized int start() {
        // The argument array is joined into one command string, and the value exec returns is kept
        // as the pid that kill and getPid use.
        pid = com.github.shadowsocks.System.exec(ProcessFactory.joinArgs(command));
        Timber.v("Process %s started with Pid %d", name, pid);
        return pid;
    }

    public synchronized void kill(String pidFilePath) {
        Timber.v("Killing Process %s", name);
        // A process that never started has pid -1, and killing -1 would reach every process.
        if (pid <= 0) return;
        Process.killProcess(pid);
        try {
            //從pid文件讀取pid,若不同則一併kill該進程
            File pidFile = new File(pidFilePath);
            int pidFromFile;
            try (BufferedReader reader = new BufferedReader(new FileReader(pidFile))) {
                // Only the first line is parsed. A missing file, an empty file or a non-number
                // throws here, and that skips both kills below.
                pidFromFile = Integer.parseInt(reader.readLine());
            }
            if (this.pid != pidFromFile) {
                Process.killProcess(pidFromFile);
            }
            Process.killProcess(this.pid);
        } catch (Exception el) {
        }
        // Signal 0 only probes: Os.kill throws ErrnoException when
        // the process is gone, so kill -9 runs only while it still exists.
        try {
            Os.kill(pid, 0);
            com.github.shadowsocks.System.exec("kill -9 " + pid);
        } catch (ErrnoException e) {
            e.printStackTrace();
        }
    }

    public synchronized int getPid() {
        return pid;
    }
}
