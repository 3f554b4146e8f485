package com.melrario.android;

/**
 * The device-health notification receiver that UtilsNoC.setDataUsageReminder's repeating alarm
 * wakes. DataUsageReceiver does all the work (notification id 123, layout
 * notification_dashboard2, and the on/off setting); this is the name the alarm uses.
 */
public class DataHealthReceiver extends DataUsageReceiver {
}
