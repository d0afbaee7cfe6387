// Stand-in for the OpenVPN engine's status hub (ics-openvpn), written from this app's calls.
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the engine's last state and tells every registered listener each change. */
public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId;
    /** The level of the last state; nothing runs until a profile is started. */
    public static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    /** A new listener is told the current state at once, so it misses nothing that happened before. */
    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            listener.updateState(lastState, lastMessage, lastResId, lastLevel);
        }
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** localizedResId is 0 where the engine has no text resource for the state. */
    public static synchronized void updateStateString(String state, String msg, int localizedResId, ConnectionStatus level) {
        lastState = state;
        lastMessage = msg;
        lastResId = localizedResId;
        lastLevel = level;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, localizedResId, level);
        }
    }

    public static void setConnectedVPN(String uuid) {
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }
}
