/*
 * Drives the device-health screen and its notification through a Robolectric app whose
 * network-stats binder, battery broadcast, storage stats and usage-access mode are set up by
 * device(). The fake stats service answers each query with a fixed daily rate, so month totals
 * scale with the day of the month. A latch in that service can hold one background query open,
 * which lets tests check what the list shows while work is still in flight. Alarms are fired by
 * hand to post the notification, and the @After method puts back a default stats service.
 */
package com.melrario.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device health (beta) from the start screen, and the device-health notification. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHealthTest {

    private static final long MB = 1024 * 1024;
    /**
     * Month queries span from the 1st to today, so each day counts once; for example, on the 7th
     * the totals are 7 MB mobile and 14 MB Wi-Fi.
     */
    private static final int DAY_OF_MONTH = LocalDate.now().getDayOfMonth();

    /** The device's network statistics service: this app used 1 MB of mobile data and 2 MB of Wi-Fi each day. */
    static class NetworkStatsService extends INetworkStatsService.Default {
        /** With a count, the third per-app query (today's Wi-Fi) waits for it and then also finds the system's usage. */
        CountDownLatch beforeTodaysWifi = new CountDownLatch(0);
        /**
         * Counts getRelevantUids calls from every session this service opens, so "the third" means
         * the third across the whole test.
         */
        int appQueries;

        @Override
        public INetworkStatsSession openSessionForUsageStats(int flags_, String package_) {
            return new INetworkStatsSession.Default() {
                long bytes(NetworkTemplate template_, long start_, long end_) {
                    // Counts both end days, so a start and end on the same local day give 1.
                    long days = ChronoUnit.DAYS.between(day(start_), day(end_)) + 1;
                    return days * (template_.getMatchRule() == NetworkTemplate.MATCH_MOBILE ? MB : 2 * MB);
                }

                @Override
                public NetworkStats getSummaryForAllUid(NetworkTemplate template_, long start_, long end_, boolean tags_) {
                    // One entry, for this app's uid, carrying the whole span's total.
                    return new NetworkStats(0, 1).insertEntry(null, Process.myUid(), NetworkStats.SET_DEFAULT,
                            NetworkStats.TAG_NONE, bytes(template_, start_, end_), 1, 0, 0, 0);
                }

                @Override
                public int[] getRelevantUids() {
                    // With the default zero-count latch, this never waits. Otherwise, the third
                    // call blocks its background thread until the test counts down, then adds
                    // SYSTEM_UID as a second app.
                    if (++appQueries != 3 || beforeTodaysWifi.getCount() == 0) return new int[] {Process.myUid()};
                    try {
                        beforeTodaysWifi.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return new int[] {Process.myUid(), Process.SYSTEM_UID};
                }

                @Override
                public NetworkStatsHistory getHistoryIntervalForUid(NetworkTemplate template_, int uid_, int set_, int tag_,
                                                                    int fields_, long start_, long end_) {
                    // Buckets are one day long, and the span's bytes are recorded across start to
                    // end.
                    NetworkStatsHistory history = new NetworkStatsHistory(86_400_000L);
                    history.recordData(start_, end_, bytes(template_, start_, end_), 0L);
                    return history;
                }
            };
        }
    }

    static LocalDate day(long millis_) {
        // Uses the default zone, so day counts follow local midnights, matching DAY_OF_MONTH.
        return Instant.ofEpochMilli(millis_).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone: its data usage, a 45% battery, a quarter of its storage free, usage access as given. */
    private NetworkStatsService device(int usageAccessMode_) {
        NetworkStatsService stats = new NetworkStatsService();
        // Replaces the system's network-stats binder, so the app's usage queries reach this fake.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, stats);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), usageAccessMode_);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        battery(45, 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Of 1,000,000 blocks, 250,000 are free and available, so the screen shows 25 (percent).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, 250_000, 250_000);
        return stats;
    }

    private void battery(int percent_, int plugged_) {
        // The broadcast is sticky, so a receiver registered later still reads this latest level;
        // with a scale of 100, the level is the percent itself.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged_)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent_).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra("icon-small", Resources.getSystem().getIdentifier("stat_sys_battery", "drawable", "android")));
        // Runs the main looper so receivers handle the broadcast before the test asserts.
        TestHost.idle();
    }

    @After
    public void noNetworkStats() {
        // Without this, the fake service and its latch would stay registered for whatever runs
        // next.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new INetworkStatsService.Default());
    }

    private static String text(View view_) {
        return ((TextView) view_).getText().toString();
    }

    /** The first app row of the usage list: name, Wi-Fi, mobile. */
    private static String firstApp(MainActivity activity_) {
        ListView list = activity_.findViewById(R.id.usageAppsList);
        // Returns "" rather than failing, so waitUntil keeps polling while the list loads.
        if (list.getAdapter() == null || list.getAdapter().isEmpty()) return "";
        // A null convertView makes the adapter build a fresh row, independent of what the ListView
        // has laid out.
        View row = list.getAdapter().getView(0, null, list);
        return text(row.findViewById(R.id.app_name)) + " " + text(row.findViewById(R.id.usage_wifi)) + " " + text(row.findViewById(R.id.usage_mobile));
    }

    private void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Fires the earliest scheduled alarm, and idle() then runs what it posted on the main
        // looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestHost.idle();
    }

    private Notification healthNotification() {
        // Null when nothing was posted under this id or it was cancelled.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(DataUsageReceiver.DATA_USAGE_CODE);
    }

    private static void switchNotification(MainActivity activity_) {
        // Each call confirms the dialog once; the test below calls it twice, first to turn the
        // notification off and then on.
        activity_.findViewById(R.id.healthSettingsButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle();
    }

    @Test
    public void showsDataUsageBatteryAndStorage() throws Exception {
        device(AppOpsManager.MODE_ALLOWED);
        MainActivity activity = TestHost.launch();
        activity.findViewById(R.id.startupButtonUsage).performClick();

        // On the 7th these are "7.00 MB" and "14.00 MB".
        String month = DAY_OF_MONTH + ".00 MB", monthWifi = 2 * DAY_OF_MONTH + ".00 MB";
        TestHost.waitUntil(() -> firstApp(activity).equals("MelraRio " + monthWifi + " " + month), 10000);
        assertEquals(month, text(activity.findViewById(R.id.usageMobileSummaryData)));
        assertEquals(monthWifi, text(activity.findViewById(R.id.usageWifiSummaryData)));
        assertEquals("Battery: 45%", text(activity.findViewById(R.id.batteryHealthTitle)));
        assertEquals("25", text(activity.findViewById(R.id.dataStorageTV)));

        // Today alone is one day: 1 MB mobile and 2 MB Wi-Fi.
        activity.findViewById(R.id.data_usage_switch_today).performClick();
        TestHost.waitUntil(() -> firstApp(activity).equals("MelraRio 2.00 MB 1.00 MB"), 10000);
        assertEquals("1.00 MB", text(activity.findViewById(R.id.usageMobileSummaryData)));
        assertEquals("2.00 MB", text(activity.findViewById(R.id.usageWifiSummaryData)));

        // The title follows a new battery broadcast with no reload.
        battery(40, 0);
        assertEquals("Battery: 40%", text(activity.findViewById(R.id.batteryHealthTitle)));
    }

    @Test
    public void withoutUsageAccessAsksForIt() {
        // MODE_DEFAULT leaves usage access ungranted, so the summary stays hidden and the warning
        // shows.
        device(AppOpsManager.MODE_DEFAULT);
        MainActivity activity = TestHost.launch();
        activity.findViewById(R.id.startupButtonUsage).performClick();
        TestHost.idle();

        assertFalse(activity.findViewById(R.id.mobileSummaryRL).isShown());
        assertTrue(activity.findViewById(R.id.usagePermissionWarningLL).isShown());
        activity.findViewById(R.id.usagePermissionWarningLL).performClick();
        // Tapping the warning starts the usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void notificationShowsTheNumbersAndOpensTheUsageScreen() throws Exception {
        device(AppOpsManager.MODE_ALLOWED);
        TestHost.launch();
        // Starts the services the launch queued; only after that is there an alarm to fire.
        TestHost.runStartedServices();
        fireAlarm();

        Notification notification = healthNotification();
        View view = notification.contentView.apply(app, new FrameLayout(app));
        // Equals the month's mobile total at 1 MB a day, with no decimals.
        assertEquals(DAY_OF_MONTH + " MB", text(view.findViewById(R.id.dataUsageTV)));
        // 250,000 available blocks of Robolectric's 4096 bytes are 1,024,000,000 bytes, which is
        // 976.6 MB.
        assertEquals("976.6 MB", text(view.findViewById(R.id.dataStorageTV)));
        assertEquals("45%", text(view.findViewById(R.id.batteryHealthTV)));
        // the ongoing notification opens the app at every tap
        notification.contentIntent.send();
        // Sent twice, the PendingIntent must still be usable.
        notification.contentIntent.send();

        MainActivity tapped = Robolectric.buildActivity(MainActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        TestHost.idle();
        assertEquals(ViewManager.SCREEN.FILE_PICKER, tapped.viewManager.getCurrentScreen());
        assertEquals(ScreenFilePicker.MODE.USAGE, tapped.viewManager.screenFilePicker.currentMode);
        String row = "MelraRio " + 2 * DAY_OF_MONTH + ".00 MB " + DAY_OF_MONTH + ".00 MB";
        TestHost.waitUntil(() -> firstApp(tapped).equals(row), 10000);
        // once every query the screen queued has run (they run one at a time), the row is not doubled
        CountDownLatch queried = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this runnable runs only after every query
        // queued before it.
        AsyncTask.execute(queried::countDown);
        assertTrue(queried.await(10, TimeUnit.SECONDS));
        // Delivers the finished queries' results to the main thread before checking that the row
        // appears once.
        TestHost.idle();
        assertEquals(row, firstApp(tapped));
    }

    @Test
    public void appsListChangesOnlyOnTheScreensThread() throws Exception {
        NetworkStatsService stats = device(AppOpsManager.MODE_ALLOWED);
        // Holds the third per-app query open until the test releases it.
        stats.beforeTodaysWifi = new CountDownLatch(1);
        MainActivity activity = TestHost.launch();
        activity.findViewById(R.id.startupButtonUsage).performClick();
        String row = "MelraRio " + 2 * DAY_OF_MONTH + ".00 MB " + DAY_OF_MONTH + ".00 MB";
        TestHost.waitUntil(() -> firstApp(activity).equals(row), 10000);

        // today's queries find the system too; the list shown does not change under the ListView
        stats.beforeTodaysWifi.countDown();
        CountDownLatch queried = new CountDownLatch(1);
        AsyncTask.execute(queried::countDown);
        assertTrue(queried.await(10, TimeUnit.SECONDS));
        ListView list = activity.findViewById(R.id.usageAppsList);
        // Before idling, the ListView's count still matches its adapter, so the background query
        // has not changed the adapter's data off the main thread.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        TestHost.idle();
        // After idling, the system uid has joined as a second row, and this app's row stays first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(row, firstApp(activity));
    }

    @Test
    public void notificationSaysUnavailableWhenTheUsageCannotBeRead() throws Exception {
        device(AppOpsManager.MODE_ALLOWED);
        // Without phone-state access for TelephonyManager, the notification's data field reads
        // "Unavailable".
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        TestHost.launch();
        TestHost.runStartedServices();
        fireAlarm();

        View view = healthNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Unavailable", text(view.findViewById(R.id.dataUsageTV)));
    }

    @Test
    public void showsDataUsageWhileAPhoneDuplicateIsPaused() throws Exception {
        device(AppOpsManager.MODE_ALLOWED);
        // A "PAIRING_BUNDLE_ID" of "paused" in the "LightningRMS" preferences; the usage summary
        // still shows, and the resume panel stays hidden.
        app.getSharedPreferences("LightningRMS", 0).edit().putString("PAIRING_BUNDLE_ID", "paused").commit();
        MainActivity activity = TestHost.launch();
        activity.findViewById(R.id.startupButtonUsage).performClick();
        TestHost.idle();

        assertTrue(activity.findViewById(R.id.mobileSummaryRL).isShown());
        assertFalse(activity.findViewById(R.id.duplicateResumeRL).isShown());
        TestHost.waitUntil(() -> firstApp(activity).equals("MelraRio " + 2 * DAY_OF_MONTH + ".00 MB " + DAY_OF_MONTH + ".00 MB"), 10000);
    }

    @Test
    public void notificationTurnsOffAndStaysOffThenOnAgain() throws Exception {
        device(AppOpsManager.MODE_ALLOWED);
        MainActivity activity = TestHost.launch();
        TestHost.runStartedServices();
        fireAlarm();
        assertNotNull(healthNotification());
        activity.findViewById(R.id.startupButtonUsage).performClick();

        switchNotification(activity);
        // Turning it off cancels the posted notification, and a later alarm does not post it
        // again.
        assertNull(healthNotification());
        fireAlarm();
        assertNull(healthNotification());

        switchNotification(activity);
        // After turning it back on, the started services run again before the alarm, so it posts
        // again.
        TestHost.runStartedServices();
        fireAlarm();
        assertNotNull(healthNotification());
    }

    @Test
    public void keepsTheLastPowerConnectAndDisconnect() {
        TestHost.launch();
        SharedPreferences prefs = app.getSharedPreferences(AppRMS.PREFS_NAME, 0);
        battery(80, 0);
        battery(70, 0);
        // The level is recorded only when the plug state changes: the first unplugged reading, 80,
        // stays, and 70 does not replace it.
        assertEquals(80, prefs.getInt(AppRMS.BATTERY_PERCENT_AT_DISCONNECT, 0));
        battery(70, BatteryManager.BATTERY_PLUGGED_USB);
        battery(75, BatteryManager.BATTERY_PLUGGED_USB);
        // Plugging in at 70 records that value, and a later 75 while still plugged does not
        // replace it.
        assertEquals(70, prefs.getInt(AppRMS.BATTERY_PERCENT_AT_CONNECT, 0));
        battery(75, 0);
        assertEquals(75, prefs.getInt(AppRMS.BATTERY_PERCENT_AT_DISCONNECT, 0));
    }
}
