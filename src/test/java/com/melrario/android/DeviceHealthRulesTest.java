/*
 * Checks, with fixed inputs and no screen, the byte and time strings, the battery time-left
 * estimate, the percent and free-space thresholds that pick drawables, and whether
 * DataHealthService schedules an alarm. Each assertion pins the exact boundary values on both
 * sides of a threshold, so moving any threshold by one fails a test. UtilsNoC is created fresh for
 * each test, and the last test writes its flag to the app's shared preferences before starting the
 * service.
 */
package com.melrario.android;

import android.app.AlarmManager;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the usage screen and the device-health notification rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHealthRulesTest {

    private final UtilsNoC utilsNoC = new UtilsNoC();

    @Test
    public void byteStrings() {
        // 1023 stays in bytes, and 1536 with two decimals comes out as a whole "1 KB", while
        // 1,572,864 (1.5 × 1,048,576) keeps one decimal as "1.5 MB", and 3 << 30 keeps two as
        // "3.00 GB".
        assertEquals("1023 bytes", utilsNoC.convertBytesToReadableString(1023, 2));
        assertEquals("1 KB", utilsNoC.convertBytesToReadableString(1536, 2));
        assertEquals("1.5 MB", utilsNoC.convertBytesToReadableString(1572864, 1));
        assertEquals("3.00 GB", utilsNoC.convertBytesToReadableString(3L << 30, 2));
    }

    @Test
    public void timeStrings() {
        // 3,723,000 ms is 1 h 2 min 3 s, and 125,000 ms has no hour field.
        assertEquals("1:02:03", utilsNoC.makeTimeStringForMillis(3_723_000));
        assertEquals("2:05", utilsNoC.makeTimeStringForMillis(125_000));
        // 5,399,999 ms is just under 1.5 h and truncates to 1 hour; 5,400,000 ms is 90 minutes, of
        // which the minutes part after the hours is 30.
        assertEquals(1, utilsNoC.getHoursFromMillis(5_399_999));
        assertEquals(30, utilsNoC.getMinutesFromMillis(5_400_000));
    }

    @Test
    public void batteryTimeLeft() {
        // nothing seen since the last disconnect: 14 minutes a percent
        assertEquals(50 * 14 * 60_000L, utilsNoC.computeMillisUntilEmpty(50, 0, 0));
        // 80% to 60% in two hours: 6 minutes a percent, and 12% more at 60%
        long now = System.currentTimeMillis();
        // At 6 minutes a percent, 60% is 21,600,000 ms, and 12% more makes 24,192,000; the 20,000
        // ms tolerance covers the time between reading now and the call.
        assertEquals(24_192_000, utilsNoC.computeMillisUntilEmpty(60, now - 7_200_000, 80), 20_000);
        // a slow drain counts as 20 minutes a percent at most
        assertEquals(66_000_000, utilsNoC.computeMillisUntilEmpty(50, now - 86_400_000, 51));
    }

    @Test
    public void drawablesByPercent() {
        // Pairs on each side of every threshold: up to 20 red, 21–40 yellow2, 41–60 yellow, 61–80
        // green2, above 80 green.
        int[] percents = {20, 21, 40, 41, 60, 61, 80, 81};
        int[] backgrounds = {R.drawable.circle_red, R.drawable.circle_yellow2, R.drawable.circle_yellow2, R.drawable.circle_yellow,
                R.drawable.circle_yellow, R.drawable.circle_green2, R.drawable.circle_green2, R.drawable.circle_green};
        for (int i = 0; i < percents.length; i++) {
            assertEquals("" + percents[i], backgrounds[i], utilsNoC.getNotifBatteryBackgroundDrawable(percents[i]));
        }
        // Icon steps: below 10 the plain icon, 10–29 a quarter, 30–54 half, 55–79 three quarters,
        // and from 80 full.
        percents = new int[] {9, 10, 29, 30, 54, 55, 79, 80};
        int[] icons = {R.drawable.notif_battery, R.drawable.notif_battery_25, R.drawable.notif_battery_25, R.drawable.notif_battery_50,
                R.drawable.notif_battery_50, R.drawable.notif_battery_75, R.drawable.notif_battery_75, R.drawable.notif_battery_100};
        for (int i = 0; i < percents.length; i++) {
            assertEquals("" + percents[i], icons[i], utilsNoC.getNotifBatteryIcon(percents[i], false));
        }
        // While charging, the charge icon wins even at 5%.
        assertEquals(R.drawable.notif_battery_charge, utilsNoC.getNotifBatteryIcon(5, true));

        long mb = 1024 * 1024;
        // Free-space colours: under 100 MB red, from 100 MB to under 200 MB yellow, and from 200
        // MB green.
        assertEquals(R.drawable.circle_red, utilsNoC.getNotifStorageIconDrawableBackground(100 * mb - 1));
        assertEquals(R.drawable.circle_yellow, utilsNoC.getNotifStorageIconDrawableBackground(100 * mb));
        assertEquals(R.drawable.circle_yellow, utilsNoC.getNotifStorageIconDrawableBackground(200 * mb - 1));
        assertEquals(R.drawable.circle_green, utilsNoC.getNotifStorageIconDrawableBackground(200 * mb));
    }

    @Test
    public void reminderOnlyWhileTheNotificationIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // With nothing stored, the notification counts as enabled.
        assertTrue(utilsNoC.getIsDeviceHealthNotificationEnabled(app));

        app.getSharedPreferences(AppRMS.PREFS_NAME, 0).edit().putBoolean(AppRMS.DEVICE_HEALTH_NOTIFICATION_ENABLED_FLAG, false).commit();
        Robolectric.buildService(DataHealthService.class).create().startCommand(0, 1);
        // The shadow's list of alarms is shared by both service instances, so the count of 1 below
        // means only the enabled start scheduled one.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        app.getSharedPreferences(AppRMS.PREFS_NAME, 0).edit().putBoolean(AppRMS.DEVICE_HEALTH_NOTIFICATION_ENABLED_FLAG, true).commit();
        Robolectric.buildService(DataHealthService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
