package net.melvono.tunnelingbase.Services;

import android.os.Process;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import timber.log.Timber;

/**
 * Wraps one native process started through System.exec. pid stays -1 until startProcess runs.
 */
class VPNProcess
{
    private String[] mCommand;
    private String mName = "";
    private int pid = -1;

    /**
     * VPN Process Wrapper :
     *
     * @param name    Name of the Process
     * @param command Command to execute
     */
    public VPNProcess(String name, String[] command)
    {
        this.mCommand = command;
        this.mName = name;
    }

    /**
     * Stop The Process.
     *
     * @param pid_file PID Number Path
     */
    public synchronized void stopProcess(String pid_file)
    {
        // Kills in three stages: the stored pid, then the pid from pid_file when it differs, then
        // kill -9 if the stored pid still exists.
        Timber.v("Killing Process %s", mName);

        Process.killProcess(pid);

        try
        {
            int pid_number;
            try (BufferedReader mReader = new BufferedReader(new FileReader(new File(pid_file))))
            {
                // The file's first line must be a decimal pid. Any read or parse failure is
                // ignored, and the existence check still runs.
                pid_number = Integer.parseInt(mReader.readLine());
            }
            if (pid != pid_number)
                Process.killProcess(pid_number);
            Process.killProcess(pid);
        }
        catch (Exception e)
        {
            // Ignore .
        }

        try
        {
            // Signal 0 only checks whether the process still exists
            Os.kill(pid, 0);
            // Reached only when the signal-0 probe succeeds. If the process is already gone,
            // Os.kill throws ErrnoException and this is skipped.
            com.github.shadowsocks.System.exec("kill -9 " + pid);

        }
        catch (ErrnoException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Start Process And assign PID number
     *
     * @return PID
     */
    public synchronized int startProcess()
    {
        pid = com.github.shadowsocks.System.exec(ProcessHelper.makeCommand(mCommand));
        Timber.v("Process %s started with Pid %d", mName, pid);
        return pid;
    }

    /**
     * Get PID Number
     *
     * @return PID
     */
    public synchronized int getPidOfProcess()
    {
        return pid;
    }

}
