// Stand-in for the shadowsocks native process launcher (System.exec), written from this app's calls.
package com.github.shadowsocks;

import java.io.IOException;

public class System {
    /**
     * Runs the command line (split at white space) as a new process and returns its pid, or -1
     * when it can't be started, e.g. when the native helper it names is not installed. Its output
     * is dropped.
     */
    public static int exec(String cmd) {
        try {
            Process process = new ProcessBuilder(cmd.trim().split("\\s+"))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            return (int) process.pid();
        } catch (IOException e) {
            return -1;
        }
    }
}
