// Stand-in for the trojan client's log helper (igniter), written from this app's calls.
package io.github.trojan_gfw.igniter;

import android.util.Log;

public class LogHelper {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
