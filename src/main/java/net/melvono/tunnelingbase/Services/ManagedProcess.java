package net.melvono.tunnelingbase.Services;

/**
 * Pairs a ProcessRunner with the pid file that is passed to its kill.
 */
public class ManagedProcess {
    private ProcessRunner runner;
    private String pidFile;
    private String name;

    public ManagedProcess(String name, String pidFile, String... cmd) {
        runner = new ProcessRunner(name, cmd);
        this.pidFile = pidFile;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getPid() {
        return runner.getPid();
    }

    /**
     * Returns runner.start(). The factory methods call this once, straight after construction.
     */
    public int start() {
        return runner.start();
    }

    public void stop() {
        runner.kill(pidFile);
    }
}
