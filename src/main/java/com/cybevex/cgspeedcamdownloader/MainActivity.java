/*
 * Shows when the last successful sync happened and offers two buttons: one starts a download and
 * one opens the settings. On each creation it sets the default paths and checks for list updates.
 * While the screen is in the foreground, a receiver for the sync broadcast rewrites the label, so
 * onResume and onPause must keep registering and unregistering in pairs.
 */
package com.cybevex.cgspeedcamdownloader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Launcher screen: the last successful sync, a manual download and the way to the settings.
 */
public class MainActivity extends Activity {

    TextView lastSyncText;

    /**
     * Registered only between onResume and onPause, so it rewrites the label only while the screen
     * can show it.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showLastSync();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        lastSyncText = (TextView) findViewById(R.id.lastSync);

        CgUtils.setDefaultPaths(this);
        CgUtils.checkListUpdates(this);

        findViewById(R.id.downloadNow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same work request as the daily alarm
                sendBroadcast(new Intent(MainActivity.this, AlarmReceiver.class));
            }
        });
        findViewById(R.id.openSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Preferences.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling showLastSync after registering also catches a sync that finished while the
        // screen was paused.
        registerReceiver(syncReceiver, new IntentFilter("com.example.CGSpeedcamDownloader.SYNC"));
        showLastSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncReceiver);
    }

    /**
     * An empty "lastSync" means no sync was recorded and shows the never string. Any other value
     * is parsed as epoch milliseconds: "1000" formats as one second after the epoch in the
     * locale's date-time style. Long.parseLong throws on a non-numeric value.
     */
    void showLastSync() {
        String lastSync = PreferenceManager.getDefaultSharedPreferences(this).getString("lastSync", "");
        String when = lastSync.equals("") ? getString(R.string.never)
                : DateFormat.getDateTimeInstance().format(new Date(Long.parseLong(lastSync)));
        lastSyncText.setText(getString(R.string.last_sync, when));
    }
}
