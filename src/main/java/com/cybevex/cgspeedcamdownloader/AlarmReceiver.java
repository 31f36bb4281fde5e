/*
 * Handles an alarm broadcast by replacing any pending download with a fresh one-time
 * DownloadWorker job. Earlier work tagged SPEEDCAM_DOWNLOAD is cancelled, a network constraint is
 * chosen from preferences, and the new request is enqueued under that same tag.
 */
package com.cybevex.cgspeedcamdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class AlarmReceiver extends BroadcastReceiver {
    private static String logTag = "CGSD-AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag,"Alarm received, starting downloadWork");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String DOWNLOAD_TAG = "SPEEDCAM_DOWNLOAD";

        // Cancelling by tag first stops repeated alarms from stacking duplicate downloads. The new
        // request gets the same tag below, so the next alarm can cancel it in turn.
        WorkManager.getInstance().cancelAllWorkByTag(DOWNLOAD_TAG);

        Constraints constraints;

        // This defaults to false, so unless the user opts in, any connected network is allowed.
        // UNMETERED holds the job until an unmetered network, such as Wi-Fi, is available.
        if (prefs.getBoolean("pref_key_sync_wifi_only", false)) {
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraints = constraintsBuilder.setRequiredNetworkType(NetworkType.UNMETERED).build();
        } else {
            Constraints.Builder constraintsBuilder =  new Constraints.Builder();
            constraints = constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED).build();
        }

        OneTimeWorkRequest.Builder downloadWorkBuilder = new OneTimeWorkRequest.Builder(DownloadWorker.class);
        downloadWorkBuilder.setConstraints(constraints);

        downloadWorkBuilder.addTag(DOWNLOAD_TAG);

        OneTimeWorkRequest downloadWork = downloadWorkBuilder.build();
        WorkManager.getInstance().enqueue(downloadWork);
    }
}
