/*
 * Keeps the auth, cache, backup and contact URLs in VpnApiClient in step with values held in the
 * Firebase Realtime Database. A start command gets the database instance, enables on-disk
 * persistence and attaches a listener to each of four child keys of the root reference. Every
 * change to one of those keys writes the new string straight into the matching static field. The
 * listeners are not removed here, so later remote edits take effect without restarting the app.
 */
package net.melvono.tunnelingbase.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.vpn.VpnApiClient;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import timber.log.Timber;

public class BackgroundSyncing extends Service {




    FirebaseDatabase database;
    void syncRemoteConfig()
    {

        Log.d("BackgroundSyncing","Start Syncing");
        // The Firebase SDK throws if persistence is enabled after the database instance has
        // already been used, as on a second start command; onStartCommand catches that exception.
        database = FirebaseDatabase.getInstance();
        database.setPersistenceEnabled(true);
        syncEndpoints(database.getReference());
    }

    /** Also called by VpnApiClient.refreshEndpoints. */
    public static void syncEndpoints(DatabaseReference databaseReference)
    {
        databaseReference.keepSynced(true);

        databaseReference.child("API_URL").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                // getValue returns null when the key is absent, and that null is written to the
                // field as it is.
                VpnApiClient.authUrl=snapshot.getValue(String.class);
                Log.d("BackgroundSyncing","Got New Address");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
               Timber.d(databaseError.getMessage());
            }
        });

        databaseReference.child("Cache_URL").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

                Timber.d(databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                VpnApiClient.authUrlInvalidate=dataSnapshot.getValue(String.class);
            }
        });
        databaseReference.child("API_URL_BACKUP").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

                Timber.d(databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                VpnApiClient.authUrlAlt=dataSnapshot.getValue(String.class);
            }
        });
        databaseReference.child("CONTACT_URL").addValueEventListener(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

                Timber.d(databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                VpnApiClient.contactsUrl = dataSnapshot.getValue(String.class);
            }
        });

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("BackgroundSyncing","OnCreate");

    }
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            syncRemoteConfig();

        } catch (Exception e) {

        }


        return START_STICKY;


    }
}
