/*
 * Pairs a VPNProcess, built from a name and a command, with the pid file path. start, stop and
 * getPid all delegate to that VPNProcess, and stop passes it the pid path given at construction.
 */
package net.melvono.tunnelingbase.Services;

public class GuardedProcess {

    private String name;
    private Thread mProcessThread;
    private VPNProcess mProcessRunnable;
    private String mPidPath;

    public GuardedProcess(String name, String pidPath, String... cmd) {
        mProcessRunnable = new VPNProcess(name, cmd);
        mPidPath = pidPath;
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public int start() {
        return mProcessRunnable.startProcess();
    }

    public void stop() {
        mProcessRunnable.stopProcess(mPidPath);
    }

    public long getPid() {
        return mProcessRunnable.getPidOfProcess();
    }
}
