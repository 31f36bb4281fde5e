/*
 * Robolectric tests of start-up side effects and scheduling: the list sync queued on first start,
 * daily alarms for subscribers, and nextRunTime's day arithmetic. They also cover the purchase
 * notification shown without a subscription, the alarm receiver queueing a single download on the
 * chosen network, and the boot receiver setting the alarms again. Alarms are read through
 * ShadowAlarmManager, and work is read by tag and filtered to the queued entries.
 */
package com.cybevex.cgspeedcamdownloader;

import static com.cybevex.cgspeedcamdownloader.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** App start, the daily schedule, the alarm and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Millisecond lengths of an hour and a day.
     */
    static final long HOUR = 3600000L, DAY = 24 * HOUR;

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Keeps only ENQUEUED entries, because work listed by tag can also be finished or cancelled.
     */
    static List<WorkInfo> queued(String tag) throws Exception {
        List<WorkInfo> queued = new ArrayList<WorkInfo>();
        for (WorkInfo work : works(tag)) if (work.getState() == WorkInfo.State.ENQUEUED) queued.add(work);
        return queued;
    }

    /**
     * Turns on the subscription flag, auto update and the second daily time. Both times are epoch
     * milliseconds.
     */
    void subscribe(long time, long time2) {
        prefs().edit().putBoolean("auto_update_year", true).putBoolean("autoUpdatePref", true)
                .putBoolean("pref_key_sync_second_time", true).putLong("prefTime", time).putLong("prefTime2", time2).commit();
    }

    @Test
    public void firstStartQueuesListSyncCountsRunAndEnablesBootReceiver() throws Exception {
        // No activity is built, so these results come from the application starting.
        assertEquals(1, queued("LIST_UPDATE").size());
        assertEquals(1, prefs().getInt("appRunCounter", 0));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), AutoStartUp.class)));
    }

    @Test
    public void subscriberGetsDailyAlarmsAndUntickingCancelsThem() {
        long now = System.currentTimeMillis();
        // Both times lie whole days in the past, one hour after and one hour before the current
        // time of day.
        subscribe(now - 3 * DAY + HOUR, now - 5 * DAY - HOUR);
        CgUtils.scheduleDownloads(app());
        // One alarm for each time, because the second time is on.
        assertEquals(2, alarms().size());
        List<Long> triggers = new ArrayList<Long>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            triggers.add(alarm.getTriggerAtMs());
        }
        // Each trigger equals nextRunTime of its stored time.
        assertTrue(triggers.contains(CgUtils.nextRunTime(now - 3 * DAY + HOUR)));
        assertTrue(triggers.contains(CgUtils.nextRunTime(now - 5 * DAY - HOUR)));

        Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
        // Clicking the checkbox turns it off and cancels both alarms.
        settings.findPreference("autoUpdatePref").performClick(settings.getPreferenceScreen());
        assertFalse(prefs().getBoolean("autoUpdatePref", true));
        assertEquals(0, alarms().size());
    }

    @Test
    public void nextRunTimeKeepsTheTimeOfDayOnTheNextDayItIsAhead() {
        TimeZone zone = TimeZone.getDefault();
        // UTC avoids daylight-saving shifts in the day arithmetic. With now - 3 days + 1 hour, the
        // time of day is still ahead, giving now + 1 hour. With now - 3 days - 1 hour, it has
        // passed, giving tomorrow at now - 1 hour + 1 day.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            long now = System.currentTimeMillis();
            assertEquals(now + HOUR, CgUtils.nextRunTime(now - 3 * DAY + HOUR));
            assertEquals(now - HOUR + DAY, CgUtils.nextRunTime(now - 3 * DAY - HOUR));
        } finally {
            // Restores the zone so other tests are not affected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withoutSubscriptionTheNotificationOpensThePurchase() {
        // Auto update is on but without "auto_update_year", so no alarm is set. A notification
        // opening the purchase flow is shown instead.
        prefs().edit().putBoolean("autoUpdatePref", true).commit();
        CgUtils.scheduleDownloads(app());
        assertEquals(0, alarms().size());
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.string.subscription_required_notif);
        assertEquals("cgscd_subscr", notification.getChannelId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Preferences.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("PURCHASE_FLOW", false));
    }

    @Test
    public void alarmQueuesOneDownloadOnTheChosenNetwork() throws Exception {
        prefs().edit().putBoolean("pref_key_sync_wifi_only", true).commit();
        // Two broadcasts in a row must leave only one queued download.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
        idle();
        assertEquals(1, queued("SPEEDCAM_DOWNLOAD").size());
        assertEquals(NetworkType.UNMETERED, queued("SPEEDCAM_DOWNLOAD").get(0).getConstraints().getRequiredNetworkType());

        prefs().edit().putBoolean("pref_key_sync_wifi_only", false).commit();
        // A third broadcast with Wi-Fi only turned off still leaves one queued download, now
        // requiring just a connection. The newer request takes the old one's place.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
        idle();
        assertEquals(1, queued("SPEEDCAM_DOWNLOAD").size());
        assertEquals(NetworkType.CONNECTED, queued("SPEEDCAM_DOWNLOAD").get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void bootSetsTheAlarmsAgain() {
        subscribe(System.currentTimeMillis(), System.currentTimeMillis());
        // Writing the preferences alone sets no alarm.
        assertEquals(0, alarms().size());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // idle delivers the boot broadcast before the alarms are counted.
        idle();
        assertEquals(2, alarms().size());
    }
}
