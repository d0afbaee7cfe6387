package net.melvono.tunnelingbase.Services;

/**
 * Pairs a ManagedProcess2 runner with the pid file that is passed to its kill.
 */
public class ManagedProcess {
    private ManagedProcess2 runner;
    private String pidFile;
    private String name;

    public ManagedProcess(String name, String pidFile, String... cmd) {
        runner = new ManagedProcess2(name, cmd);
        this.pidFile = pidFile;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getUptime() {
        return runner.getPid();
    }

    /**
     * Returns runner.start(). The factory methods call this once, straight after construction.
     */
    public int getPid() {
        return runner.start();
    }

    public void stop() {
        runner.kill(pidFile);
    }
}
