/*
 * At process start, it registers the alarm and boot receivers. It also counts app runs while the
 * share form is still enabled. It schedules a list update when either stored list version is
 * missing.
 */
package com.cybevex.cgspeedcamdownloader;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CGSDApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        CgUtils.registerAlarmAndBootReceiver(this);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean bShowShareForm = settings.getBoolean("showShareForm", true);

        if (bShowShareForm) {
            //count application runs
            Integer appRunCounter = settings.getInt("appRunCounter", 0);

            appRunCounter = appRunCounter+1;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("appRunCounter", appRunCounter);
            // commit writes synchronously, so the incremented count is stored before onCreate
            // continues.
            editor.commit();
        }

        String currentBaseListVersion = settings.getString("currentBaseListVersion", "");
        String currentFilterListVersion = settings.getString("currentFilterListVersion", "");

        // An unset key yields the empty default, so if either list has never been synced, an
        // update is scheduled.
        if (currentBaseListVersion.equals("") || currentFilterListVersion.equals("")) {
            //No list synced yet - start sync
            CgUtils.scheduleListUpdate(this);
        }
    }
}
