package com.melrario.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;


public class ScreenFilePicker {

    public enum TAB_TYPE {ALL, PHOTOS, VIDEOS, APPS, AUDIO, FILES, CONTACTS}

    ;
    public enum MODE {DUPLICATE, TRANSFER, USAGE, SEND_COMPUTER, DELETE};

    public UsageAppInfo.TIME_FRAME usageTimeFrame = UsageAppInfo.TIME_FRAME.DAILY;
    ArrayList<UsageAppInfo> usageAppInfoList;

    private boolean flagReportDeviceHealthLaunchFromStartupPage = false;
    private MainActivity mainActivity;

    //-------------------------------------------------------------------------------------------------





    /**
     * Log all used downloaded/uploaded data statistics by UID
     */
    private void logAllDataStatsByUID(final boolean isMobile_, final UsageAppInfo.TIME_FRAME timeFrame_) {
        // Runs off the main thread; the shared usageAppInfoList is mutated from here, and any
        // exception is only printed, leaving the list partly filled.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    int networkType = isMobile_ ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
                    String subscriberId = getSubscriberId(mainActivity, networkType);

                    // NetworkStatsManager exists only from API 23, so older devices skip the whole
                    // query and the list is left unchanged.
                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        //start of day/month
                        NetworkStatsManager networkStatsManager = mainActivity.getSystemService(NetworkStatsManager.class);
                        Log.d("ScreenFilePicker", "-------------");

                        final PackageManager pm = mainActivity.getPackageManager();
                        //get apps details for the time frame
                        long timeNow = System.currentTimeMillis();
                        // Buckets cover from the start of the day or month picked by timeFrame_ up
                        // to now; on mobile the query is scoped to the subscriber id, on wifi that
                        // id is an empty string.
                        NetworkStats networkStats = networkStatsManager.queryDetails(networkType, subscriberId, mainActivity.utils.getStartOfDayTimeStampMillis(timeFrame_), timeNow);
                        NetworkStats.Bucket bucketOut = new NetworkStats.Bucket();
                        while (networkStats.hasNextBucket()) {
                            UsageAppInfo usageAppInfo = new UsageAppInfo();
                            long rx = 0, tx = 0;
                            networkStats.getNextBucket(bucketOut);
                            // Bytes are summed as tx plus rx for this one bucket; the counters are
                            // reset per bucket, not per app.
                            if (bucketOut != null) {
                                tx += bucketOut.getTxBytes();
                                rx += bucketOut.getRxBytes();

                                //find app with package name of current UID
                                String packageName = pm.getNameForUid(bucketOut.getUid());
                                String appName = mainActivity.utils.getAppNameFromPackageName(packageName);
                                // Buckets with no resolvable app name are labelled "system", so
                                // several unrelated UIDs may share that name.
                                if(appName == null) {
                                    usageAppInfo.appName = "system";
                                }
                                else {
                                    usageAppInfo.appName = appName;
                                }

                                // Null package names also fold into "system", and since merging
                                // keys on package name, all such UIDs are summed into one entry.
                                if (packageName == null) {
                                    usageAppInfo.packageName = "system";
                                } else {
                                    usageAppInfo.packageName = packageName;
                                }


                                // Only the counter matching both the network type and the time
                                // frame is set; the other three stay zero so the merge adds
                                // nothing to them.
                                if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                                    if (isMobile_)
                                        usageAppInfo.bytesMobileDay = tx + rx;
                                    else
                                        usageAppInfo.bytesWifiDay = tx + rx;
                                } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                                    if (isMobile_)
                                        usageAppInfo.bytesMobileMonth = tx + rx;
                                    else
                                        usageAppInfo.bytesWifiMonth = tx + rx;
                                }

                                // A UID can yield several buckets, so each bucket becomes its own
                                // item and is merged by package name; e.g. buckets of 300 and 200
                                // bytes for one package end as a single 500-byte entry.
                                updateAppUsageListWithNewItem(usageAppInfoList, usageAppInfo);
                            }
                        }

                        networkStats.close();

                        // Sorting uses the field usageTimeFrame rather than timeFrame_, so a wifi
                        // or mismatched query may be ordered by counters this call left untouched.
                        sortAppUsageList(usageAppInfoList, usageTimeFrame);

                        setUsageStatsPerApp(usageAppInfoList);


                        Log.d("ScreenFilePicker", "-------------");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * sort app data usage list
     */
    private void sortAppUsageList(ArrayList<UsageAppInfo> list_
            , final UsageAppInfo.TIME_FRAME timeFrame_) {

        // A null list is ignored rather than sorted.
        if (list_ != null) {
            try {
                //sort UsageAppInfo descending by mobile bytes
                Collections.sort(list_, new Comparator<UsageAppInfo>() {
                    // Orders descending, largest usage first; equal values keep their relative
                    // order because Collections.sort is stable.
                    public int compare(final UsageAppInfo object1, final UsageAppInfo object2) {
                        // For a frame other than DAILY or MONTHLY both values stay zero, so every
                        // pair compares equal and the list keeps its order.
                        long long1 = 0, long2 = 0;
                        if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                            long1 = object1.bytesMobileDay;
                            long2 = object2.bytesMobileDay;
                        } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                            long1 = object1.bytesMobileMonth;
                            long2 = object2.bytesMobileMonth;
                        }

                        if (long2 > long1)
                            return 1;
                        else if (long2 < long1)
                            return -1;
                        else
                            return 0;

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * merge new item to the apps list
     * also sum up usage data stats
     */
    private void updateAppUsageListWithNewItem(ArrayList<UsageAppInfo> list_, UsageAppInfo newItem_) {
        // A null list or a list item with a null package name throws here, and the exception is
        // swallowed, so newItem_ is then dropped.
        try {
            boolean existsFlag = false;

            //find if exist new App in list
            for (UsageAppInfo usageAppInfo : list_) {
                // Package name is the merge key, so items with the same name are treated as the
                // same app regardless of UID.
                if (usageAppInfo.packageName.equals(newItem_.packageName)) {
                    existsFlag = true;

                    //exist - sum up
                    usageAppInfo.bytesWifiDay += newItem_.bytesWifiDay;
                    usageAppInfo.bytesWifiMonth += newItem_.bytesWifiMonth;
                    usageAppInfo.bytesMobileDay += newItem_.bytesMobileDay;
                    usageAppInfo.bytesMobileMonth += newItem_.bytesMobileMonth;
                    // Stops at the first match; the list holds at most one entry per package name
                    // as long as only this method adds to it.
                    break;
                }
            }

            //not exist - add
            if (!existsFlag) {
                list_.add(newItem_);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * get subscriber Id for network usage
     */
    private String getSubscriberId(Context context, int networkType) {
        try {
            // Only mobile queries need a subscriber id; every other network type, and any failure
            // to read it, returns an empty string.
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Reading the subscriber id needs the phone-state permission; a SecurityException
                // lands in the catch and yields an empty string.
                String subscriberId = tm.getSubscriberId();
                return subscriberId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * sort apps list items alphabetically
     */

    class SortAppsListItems implements Comparator {

        /**
         * Raw Comparator; both arguments must be AppsListItem or the cast throws
         * ClassCastException.
         */
        public int compare(Object o1, Object o2) {

            AppsListItem dd1 = (AppsListItem) o1;
            AppsListItem dd2 = (AppsListItem) o2;

            // Case-insensitive ordering, so "apple" and "Apple" compare equal; a null appName
            // throws.
            return dd1.appName.compareToIgnoreCase(dd2.appName);
        }
    }


    public void reportDeviceHealthLaunchFromStartupPageWhenAvailable(){
        // Only records the request; the flag is read elsewhere.
        flagReportDeviceHealthLaunchFromStartupPage = true;
    }


    private void launchHealthSettingsDialog(){
            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
            String titleStr = "";
            String msg = "";
            // Title and question reflect the current state, so the dialog always offers the
            // opposite of what is set.
            if(mainActivity.appRMS.getIsDeviceHealthNotificationEnabled()) {
                titleStr = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_ON);
                msg = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TURN_OFF_QUESTION);
            }
            else {
                titleStr = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_OFF);
                msg = mainActivity.getFSString(R.string.HEALTH_SETTINGS_TURN_ON_QUESTION);
            }

            alert.setTitle(titleStr);
            alert.setMessage(msg);
            alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // OK toggles the stored setting, reading it again at click time rather than
                    // using the state shown in the dialog.
                    boolean flag = !mainActivity.appRMS.getIsDeviceHealthNotificationEnabled();
                    mainActivity.appRMS.setDeviceHealthNotificationEnabledFlag(flag);
                    if(flag == false) {
                        NotificationManager mNotificationManager =
                                (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // The id must match the one the device-health notification is posted with,
                        // or the visible notification stays after turning it off.
                        mNotificationManager.cancel(123);

                    }


                    // Refreshes the button after the setting is saved so it shows the new state.
                    setNotifEnablerButtonBackground();
                    mainActivity.appTracker.reportNotifPermissionButton(flag);
                }
            });

            alert.setNegativeButton(mainActivity.getFSString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();

    }

    /**
     * Set notification toggle background
     */
    private void setNotifEnablerButtonBackground() {
        try {
            RelativeLayout notif_button = (RelativeLayout) mainActivity.findViewById(R.id.healthSettingsButton);
            TextView notifTV = (TextView) mainActivity.findViewById(R.id.healthSettingsButtonText);
            // Either view may be absent from the current layout; the button is then left
            // untouched.
            if (notif_button != null && notifTV != null) {
                if (mainActivity.appRMS.getIsDeviceHealthNotificationEnabled()) {
                    notif_button.setBackgroundResource(R.drawable.notif_round_bkg_on);
                    notifTV.setText(mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_ON));
                } else {
                    notif_button.setBackgroundResource(R.drawable.notif_round_bkg_red);
                    notifTV.setText(mainActivity.getFSString(R.string.HEALTH_SETTINGS_TITLE_OFF));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    //=======================================================enums===========================================================
//=======================================================enums===========================================================
public enum FILE_CAT {TEXT, DATA, AUDIO, VIDEO, IMAGE3D, RASTER, VECTOR, PAGE, SHEET, DB, EXE, GAME, CAD, GIS, WEB,
    PLUGIN, FONT, SYSTEM, SETTINGS, ENCODED, COMPRESSED, DISK, DEV, BAK, MSC, CONTACT, CALL_LOG, SMS, NONE}

}
