package net.melvono.tunnelingbase.Services;

import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import timber.log.Timber;

class ManagedProcess2 {
    private String[] command;
    private int pid = -1;
    private String name;

    public ManagedProcess2(String name, String[] command) {
        this.command = command;
        this.name = name;
    }

    /**
     * Synchronized with kill and getPid so they all see the same pid; it stays -1 until the first
     * start.
     */
    public synchronized int start() {
        pid = com.github.shadowsocks.System.exec(ProcessFactory.joinArgs(command));
        Timber.v("Process %s started with Pid %d", name, pid);
        return pid;
    }

    public synchronized void kill(String binPath) {
        Timber.v("Killing Process %s", name);
        // A process that never started has pid -1, and killing -1 would reach every process.
        if (pid <= 0) return;
        Process.killProcess(pid);
        // The pid file may name a different process than the recorded one, and that process is
        // killed too. A missing or non-numeric file lands in the catch and is ignored.
        try {
            //從pid文件讀取pid,若不同則一併kill該進程
            File pidFile = new File(binPath);
            int pid;
            try (BufferedReader reader = new BufferedReader(new FileReader(pidFile))) {
                pid = Integer.parseInt(reader.readLine());
            }
            if (this.pid != pid) {
                Process.killProcess(pid);
            }
            Process.killProcess(this.pid);
        } catch (Exception el) {
        }
        // Here pid is the field again. Signal 0 only probes: Os.kill throws ErrnoException when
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
