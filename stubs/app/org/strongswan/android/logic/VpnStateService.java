// Stand-in for strongSwan's state service, written from this app's calls.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * Holds the state of the strongSwan connection for the screens that bind it; CharonVpnService,
 * which it starts, does the connecting and reports back here. Listeners are told on the main
 * thread.
 */
public class VpnStateService extends Service {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        GENERIC_ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;
    private VpnProfile profile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    /**
     * Connects the stored profile whose UUID the Bundle carries ("_uuid"), with the Bundle's
     * "username" and "password". Without fromScratch, a connection of that profile that is
     * already up or coming up is left as it is.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        UUID uuid = UUID.fromString(profileInfo.getString("_uuid"));
        if (!fromScratch && state != State.DISABLED && profile != null && profile.getUUID().equals(uuid)) {
            return;
        }
        VpnProfileDataSource dataSource = new VpnProfileDataSource(this);
        dataSource.open();
        VpnProfile stored = dataSource.getVpnProfile(uuid);
        dataSource.close();
        if (stored == null) {
            setState(State.DISABLED, ErrorState.GENERIC_ERROR);
            return;
        }
        stored.setUsername(profileInfo.getString("username"));
        stored.setPassword(profileInfo.getString("password"));
        profile = stored;
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        startService(new Intent(this, CharonVpnService.class));
    }

    public void disconnect() {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.setAction(CharonVpnService.DISCONNECT_ACTION);
        startService(intent);
    }

    /** Called by CharonVpnService; listeners hear only of real changes. */
    void setState(State newState, ErrorState newError) {
        if (state == newState && errorState == newError) {
            return;
        }
        state = newState;
        errorState = newError;
        handler.post(() -> {
            for (VpnStateListener listener : listeners) {
                listener.stateChanged();
            }
        });
    }
}
