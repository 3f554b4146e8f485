/*
 * Holds one app's names and its byte counts by network and time frame.
 */
package com.melrario.android;

public class UsageAppInfo
{
    public enum TIME_FRAME {DAILY, MONTHLY}

    String packageName;
    String appName;
    long bytesWifiDay;
    long bytesWifiMonth;
    long bytesMobileDay;
    long bytesMobileMonth;

}
