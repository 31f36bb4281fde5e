/*
 * On any broadcast it receives, it schedules downloads and then registers the boot receiver
 * through CgUtils.
 */
package com.cybevex.cgspeedcamdownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartUp extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        CgUtils.scheduleDownloads(context);
        CgUtils.registerBootReceiver(context);
    }
}
