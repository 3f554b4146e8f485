package com.melrario.android;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.util.ArrayList;

public class ScreenFilePicker {

    //main activity
    private MainActivity mainActivity;

    //texts
    private Typeface tfReg;

    //utils
    private UtilsNoC utilsNoC;

    //data usage
    public UsageAppInfo.TIME_FRAME usageTimeFrame = UsageAppInfo.TIME_FRAME.DAILY;
    private long dataUsageSummaryMonthMobileBytes = 0L;
    private long dataUsageSummaryMonthWifiBytes = 0L;
    private long dataUsageSummaryTodayMobileBytes = 0L;
    private long dataUsageSummaryTodayWifiBytes = 0L;
    private UsageAppsListAdapter usageAppsListAdapter;
    ArrayList<UsageAppInfo> usageAppInfoList;
    private boolean flagReportDeviceHealthLaunchFromStartupPage = false;
    public boolean flagUserClickedDataUsagePermissionButton = false;

    //helpers
    public ArrayList<String> getPhoneNumbers(String contactId, String name) {
        ArrayList<String> phoneNumbers = new ArrayList<>();
        ContentResolver cr = mainActivity.getContentResolver();
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);
        // The cursor is only closed after the loop, so an exception inside the loop leaves it
        // open.
        while (phones.moveToNext()) {
            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumbers.add(number);
        }
        phones.close();
        return phoneNumbers;
    }


    //_________ Data Usage Status Screen

    private void updateUIWithUsageBytesSummary() {
        try {

            long byesMobile = 0L;
            long bytesWifi = 0L;
            // Any time frame other than DAILY or MONTHLY leaves both values at zero, and the
            // screen then shows zero usage.
            if (UsageAppInfo.TIME_FRAME.DAILY == usageTimeFrame) {
                byesMobile = dataUsageSummaryTodayMobileBytes;
                bytesWifi = dataUsageSummaryTodayWifiBytes;
            } else if (UsageAppInfo.TIME_FRAME.MONTHLY == usageTimeFrame) {
                byesMobile = dataUsageSummaryMonthMobileBytes;
                bytesWifi = dataUsageSummaryMonthWifiBytes;
            }

            //mobile
            TextView usageSummaryMobileTV = (TextView) mainActivity.findViewById(R.id.usageMobileSummaryData);
            if (null != usageSummaryMobileTV) {
                usageSummaryMobileTV.setTypeface(mainActivity.appG.tfReg);
                String formattedByteString = mainActivity.utils.convertBytesToReadableString(byesMobile);
                usageSummaryMobileTV.setText(formattedByteString);
            }

            //wifi
            TextView usageSummaryWifiTV = (TextView) mainActivity.findViewById(R.id.usageWifiSummaryData);
            if (null != usageSummaryWifiTV) {
                usageSummaryWifiTV.setTypeface(mainActivity.appG.tfReg);
                String formattedByteString = mainActivity.utils.convertBytesToReadableString(bytesWifi);
                usageSummaryWifiTV.setText(formattedByteString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the battery and storage panel from current device readings. A missing view is skipped,
     * and any exception is printed so the rest of the screen still draws.
     */
    public void fillInDeviceHealthData() {

        try {

            //get stats data
            long storage = utilsNoC.getAvailableExternalMemorySize();
            long total = utilsNoC.getTotalExternalMemorySize();
            int batteryPercentNow = utilsNoC.getBatteryPercentageAsInt(mainActivity);

            //charging?
            boolean isCharging = utilsNoC.getIsCharging(mainActivity);

            //shared prefs
            String sharedPrefFile = "FS3RMS";
            final SharedPreferences sharedPrefs = mainActivity.getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE);
            // If nothing is stored yet, the defaults of time 0 and 0 percent go to
            // computeMillisUntilEmpty as they are.
            long timeLastDisconnect = sharedPrefs.getLong("TIME_LAST_POWER_DISCONNECT", 0L);
            int batteryPercentAtDisconnect = sharedPrefs.getInt("BATTERY_PERCENT_AT_DISCONNECT", 0);

            //battery empty time
            long millisTilBatteryEmptyOrFull = utilsNoC.computeMillisUntilEmpty(batteryPercentNow, timeLastDisconnect, batteryPercentAtDisconnect);
            long hours = utilsNoC.getHoursFromMillis(millisTilBatteryEmptyOrFull);
            long minutes = utilsNoC.getMinutesFromMillis(millisTilBatteryEmptyOrFull);

            //hours of charge
            TextView batteryHealthHoursTV = (TextView)mainActivity.findViewById(R.id.batteryHealthHoursTV);
            if (null != batteryHealthHoursTV) {
                batteryHealthHoursTV.setText(hours + "");
            }

            //minutes of charge
            TextView batteryHealthMinutesTV = (TextView)mainActivity.findViewById(R.id.batteryHealthMinutesTV);
            if (null != batteryHealthMinutesTV) {
                batteryHealthMinutesTV.setText(minutes + "");
            }

            //main text
            TextView batteryHealthTitleTV = (TextView)mainActivity.findViewById(R.id.batteryHealthTitle);
            if (isCharging) {
                if (null != batteryHealthTitleTV) {
                    String str = mainActivity.getString(R.string.CHARGING);
                    // The "999" placeholder in the string resource is replaced with the current
                    // battery percent.
                    str = str.replace("999", "" + batteryPercentNow);
                    batteryHealthTitleTV.setText(str);
                }
            } else {
                if (null != batteryHealthTitleTV) {
                    String str = mainActivity.getString(R.string.BATTERY);
                    str = str.replace("999", "" +batteryPercentNow);
                    batteryHealthTitleTV.setText(str);
                }
            }

            //battery
            int batteryBkgDrawable = utilsNoC.getNotifBatteryBackgroundDrawable(batteryPercentNow);
            RelativeLayout batteryBackgroundRL = (RelativeLayout)mainActivity.findViewById(R.id.batteryBkg);
            if (null != batteryBackgroundRL) {
                batteryBackgroundRL.setBackgroundResource(batteryBkgDrawable);
            }
            int batteryDrawable = utilsNoC.getNotifBatteryIcon(batteryPercentNow, isCharging);
            ImageView batteryIV = (ImageView)mainActivity.findViewById(R.id.batteryIcon );
            if (null != batteryIV ) {
                batteryIV.setBackgroundResource(batteryDrawable);
            }

            //storage
            float percent = 0f;
            // A total of zero or less would divide by zero, so the storage percent stays at 0 in
            // that case.
            if (total > 0) {
                percent = (float)storage / (float)total;
            }

            // Share of free space, truncated toward zero; 3 GB free out of 64 GB gives 0.046875
            // and shows 4.
            int percentL = (int)(percent * 100f);
            TextView storageTV = (TextView)mainActivity.findViewById(R.id.dataStorageTV);
            if (null != storageTV) {
                storageTV.setText(percentL + "");
            }
            int storageBkgDrawable = utilsNoC.getNotifStorageIconDrawableBackground(storage);
            RelativeLayout storageBkgRL = (RelativeLayout)mainActivity.findViewById(R.id.dataStorageBkg);
            if (null != storageBkgRL) {
                storageBkgRL.setBackgroundResource(storageBkgDrawable);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds the data usage screen. Without usage access permission it shows the warning that
     * opens system settings. With permission it starts background queries for monthly and daily
     * totals and wires the daily and monthly toggle buttons.
     */
    public void setDataUsageScreen() {
        try {


            // The screen always opens on the monthly view. The default button state set further
            // down must match this choice, or the highlighted button and the shown totals will
            // disagree.
            usageTimeFrame = UsageAppInfo.TIME_FRAME.MONTHLY;

            //btns
            final Button button_switchDailyUse = (Button) mainActivity.findViewById(R.id.data_usage_switch_today);
            final Button button_switchMonthlyUse = (Button) mainActivity.findViewById(R.id.data_usage_switch_monthly);

            //permission?
            boolean weHavePermission = utilsNoC.getDoWeHavePackageUsageStatsPermission(mainActivity);

            //analytics
            mainActivity.appTracker.reportGaveDataUsagePermissionDimension(weHavePermission);

            // Device Health

            fillInDeviceHealthData();

            //notif settings button
            RelativeLayout notif_button = (RelativeLayout) mainActivity.findViewById(R.id.healthSettingsButton);
            if (null != notif_button) {
                setNotifEnablerButtonBackground();
                notif_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchHealthSettingsDialog();
                    }
                });
            }

            // Data Usage

            RelativeLayout mobileSummaryRL = (RelativeLayout) mainActivity.findViewById(R.id.mobileSummaryRL);
            RelativeLayout wifiSummaryRL = (RelativeLayout) mainActivity.findViewById(R.id.wifiSummaryRL);



            TextView usageSummaryMobileLabelTV = (TextView) mainActivity.findViewById(R.id.usageMobileSummaryLabel);
            TextView usageSummaryMobileTV = (TextView) mainActivity.findViewById(R.id.usageMobileSummaryData);
            TextView usageSummaryWifiLabelTV = (TextView) mainActivity.findViewById(R.id.usageWifiSummaryLabel);
            TextView usageSummaryWifiTV = (TextView) mainActivity.findViewById(R.id.usageWifiSummaryData);

            //permission
            LinearLayout permissionLL = (LinearLayout)mainActivity.findViewById(R.id.usagePermissionWarningLL);

            //if permission, fill in
            if (weHavePermission) {

                //show fields
                if (null != mobileSummaryRL) {
                    mobileSummaryRL.setVisibility(View.VISIBLE);
                }
                if (null != wifiSummaryRL) {
                    wifiSummaryRL.setVisibility(View.VISIBLE);
                }
                if (null != button_switchDailyUse) {
                    button_switchDailyUse.setVisibility(View.VISIBLE);
                }
                if (null != button_switchMonthlyUse) {
                    button_switchMonthlyUse.setVisibility(View.VISIBLE);
                }
                if (null != usageSummaryMobileLabelTV) {
                    usageSummaryMobileLabelTV.setTypeface(mainActivity.appG.tfReg);
                }
                if (null != usageSummaryMobileTV) {
                    usageSummaryMobileTV.setTypeface(mainActivity.appG.tfReg);
                }
                if (null != usageSummaryWifiLabelTV) {
                    usageSummaryWifiLabelTV.setTypeface(mainActivity.appG.tfReg);
                }
                if (null != usageSummaryWifiTV) {
                    usageSummaryWifiTV.setTypeface(mainActivity.appG.tfReg);
                }


            } else {

                //hide
                if (null != mobileSummaryRL) {
                    mobileSummaryRL.setVisibility(View.GONE);
                }
                if (null != wifiSummaryRL) {
                    wifiSummaryRL.setVisibility(View.GONE);
                }
                if (null != button_switchDailyUse) {
                    button_switchDailyUse.setVisibility(View.INVISIBLE);
                }
                if (null != button_switchMonthlyUse) {
                    button_switchMonthlyUse.setVisibility(View.INVISIBLE);
                }
                TextView loadingTV =(TextView)mainActivity.findViewById(R.id.usageLoading);
                if (null != loadingTV) {
                    loadingTV.setVisibility(View.GONE);
                }

            }


            //lay out the screen
            if (weHavePermission) {


                //hide the permission warning
                if (null != permissionLL) {
                    permissionLL.setVisibility(View.GONE);
                }

                //create new app list
                usageAppInfoList = new ArrayList<UsageAppInfo>();

                //get summary data
                //MOBILE MONTHLY
                getNetworkStatsSummary(true, UsageAppInfo.TIME_FRAME.MONTHLY);
                //WIFI MONTHLY
                getNetworkStatsSummary(false, UsageAppInfo.TIME_FRAME.MONTHLY);
                //populate app data
                logAllDataStatsByUID(false, UsageAppInfo.TIME_FRAME.MONTHLY);
                logAllDataStatsByUID(true, UsageAppInfo.TIME_FRAME.MONTHLY);


                //MOBILE DAILY
                getNetworkStatsSummary(true, UsageAppInfo.TIME_FRAME.DAILY);
                //WIFI DAILY
                getNetworkStatsSummary(false, UsageAppInfo.TIME_FRAME.DAILY);
                //populate app data
                logAllDataStatsByUID(false, UsageAppInfo.TIME_FRAME.DAILY);
                logAllDataStatsByUID(true, UsageAppInfo.TIME_FRAME.DAILY);



            } else {


                //show permission warning
                if (null != permissionLL) {

                    //make visible
                    permissionLL.setVisibility(View.VISIBLE);

                    //listen for clicks, launch intent to open permission
                    permissionLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Flag is set before leaving for system settings, so a later
                                // caller can tell that the user went to grant usage access.
                                flagUserClickedDataUsagePermissionButton = true;
                                mainActivity.appTracker.reportClickToGiveDataUsagePermission();
                                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                mainActivity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }


            }


            //if permission, make the buttons work
            if (weHavePermission) {

                //---wire buttons
                if (null != button_switchDailyUse) {

                    button_switchDailyUse.setTypeface(mainActivity.appG.tfBold);
                    button_switchDailyUse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                //make sure the Settings hasn't revoked our permission while we were using it - should never happen but just in case
                                if ( utilsNoC.getDoWeHavePackageUsageStatsPermission(mainActivity)) {

                                    //set global flag
                                    usageTimeFrame = UsageAppInfo.TIME_FRAME.DAILY;
                                    //sort and set apps
                                    sortAppUsageList(usageAppInfoList, UsageAppInfo.TIME_FRAME.DAILY);
                                    setUsageStatsPerApp(usageAppInfoList);
                                    setUsageButtonTextAndBackground(button_switchDailyUse, R.color.white, R.drawable.button_usage_daily_on);
                                    setUsageButtonTextAndBackground(button_switchMonthlyUse, R.color.gray5, R.drawable.button_usage_monthly_off);

                                    // Runs after usageTimeFrame is set, because
                                    // updateUIWithUsageBytesSummary picks the today or month
                                    // totals from that field.
                                    updateUIWithUsageBytesSummary();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                if (null != button_switchMonthlyUse) {

                    button_switchMonthlyUse.setTypeface(mainActivity.appG.tfBold);
                    button_switchMonthlyUse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                //make sure the Settings hasn't revoked our permission while we were using it - should never happen but just in case
                                if ( utilsNoC.getDoWeHavePackageUsageStatsPermission(mainActivity)) {

                                    //set global flag
                                    usageTimeFrame = UsageAppInfo.TIME_FRAME.MONTHLY;
                                    //sort and set apps
                                    sortAppUsageList(usageAppInfoList, UsageAppInfo.TIME_FRAME.MONTHLY);
                                    setUsageStatsPerApp(usageAppInfoList);
                                    //set buttons
                                    setUsageButtonTextAndBackground(button_switchDailyUse, R.color.gray5, R.drawable.button_usage_daily_off);
                                    setUsageButtonTextAndBackground(button_switchMonthlyUse, R.color.white, R.drawable.button_usage_monthly_on);

                                    updateUIWithUsageBytesSummary();
                                }
                            } catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                //set default state
                setUsageButtonTextAndBackground(button_switchDailyUse, R.color.gray5, R.drawable.button_usage_daily_off);
                setUsageButtonTextAndBackground(button_switchMonthlyUse, R.color.white, R.drawable.button_usage_monthly_on);


            }


            //hide enter button
            hideEnterCodeButton();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors from missing resources are caught and printed, so one bad resource id leaves that
     * button as it was.
     */
    private void setUsageButtonTextAndBackground(Button btn_, int textColorResourceID_, int backgroundResourceID_) {

        if (null != btn_) {
            try {
                btn_.setBackground(mainActivity.getResources().getDrawable(backgroundResourceID_));
                btn_.setTextColor(mainActivity.getResources().getColor(textColorResourceID_));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tells the current adapter that its list changed, on the UI thread. It does nothing if no
     * adapter has been set yet.
     */
    private void refreshDataUsageAppsListView() {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    //adapter
                    if (null != usageAppsListAdapter) {
                        usageAppsListAdapter.notifyDataSetChanged();
                    }
                    ListView appsLV = (ListView) mainActivity.findViewById(R.id.usageAppsList);
                    if (null != appsLV) {
                        appsLV.invalidateViews();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Replaces the adapter with a new one built on list_ each time, on the UI thread, and hides
     * the loading text.
     */
    private void setUsageStatsPerApp(final ArrayList<UsageAppInfo> list_) {

        if (null != list_) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        //hide loading text
                        TextView loadingTV =(TextView)mainActivity.findViewById(R.id.usageLoading);
                        if (null != loadingTV) {
                            loadingTV.setVisibility(View.GONE);
                        }

                        //list, adapter
                        if (null != list_) {
                            ListView appsLV = (ListView) mainActivity.findViewById(R.id.usageAppsList);
                            usageAppsListAdapter = new UsageAppsListAdapter(mainActivity, list_);
                            if (null != appsLV) {
                                appsLV.setAdapter(usageAppsListAdapter);
                            }
                            usageAppsListAdapter.notifyDataSetChanged();
                            if (null != appsLV) {
                                appsLV.invalidateViews();
                                appsLV.invalidate();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Starts an asynchronous sum of bytes for Wi-Fi or mobile over the given time frame and stores
     * it in the matching summary field.
     */
    private void getNetworkStatsSummary(final boolean isMobile_, final UsageAppInfo.TIME_FRAME timeFrame_) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {

                    //get subscriber ID
                    int connectivityType = ConnectivityManager.TYPE_WIFI;
                    if (isMobile_) {
                        connectivityType = ConnectivityManager.TYPE_MOBILE;
                    }
                    // The subscriber id is looked up for the chosen network type and passed on to
                    // querySummary.
                    String subscriberID = getSubscriberId(mainActivity, connectivityType);
                    // The network stats service needs API 23. On older devices the totals stay at
                    // their last values, zero at first, and no refresh is posted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        long timeNow = System.currentTimeMillis();
                        NetworkStatsManager service = (NetworkStatsManager) mainActivity.getSystemService(NetworkStatsManager.class);
                        // Runs on a background thread; the window starts at the value
                        // getStartOfDayTimeStampMillis returns for this time frame and ends now,
                        // so each call re-reads the whole window rather than adding to an earlier
                        // total.
                        NetworkStats stats = service.querySummary(connectivityType, subscriberID, mainActivity.utils.getStartOfDayTimeStampMillis(timeFrame_), timeNow);
                        NetworkStats.Bucket bucketOut = new NetworkStats.Bucket();
                        long bytesTransferred = 0L;
                        // Sent and received bytes of every bucket are summed into one total, so a
                        // bucket with 10 MB out and 90 MB in adds 100 MB.
                        while (stats.hasNextBucket()) {
                            stats.getNextBucket(bucketOut);
                            if (null != bucketOut) {
                                bytesTransferred += bucketOut.getTxBytes();
                                bytesTransferred += bucketOut.getRxBytes();
                            }
                        }

                        // These fields are written from a worker thread and read on the UI thread;
                        // the summary view only shows the latest value after the runOnUiThread
                        // post below.
                        if (isMobile_) {
                            if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                                dataUsageSummaryTodayMobileBytes = bytesTransferred;
                            } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                                dataUsageSummaryMonthMobileBytes = bytesTransferred;

                                //report open app page
                                if (flagReportDeviceHealthLaunchFromStartupPage) {
                                    flagReportDeviceHealthLaunchFromStartupPage = false;
                                    // Bytes are reported as whole mebibytes with integer division,
                                    // so 5,500,000 bytes are reported as 5.
                                    mainActivity.appTracker.reportOpenDataUsagePage(true, (dataUsageSummaryMonthMobileBytes / 1024L / 1024L));
                                }

                            }

                        } else {
                            if (UsageAppInfo.TIME_FRAME.DAILY == timeFrame_) {
                                dataUsageSummaryTodayWifiBytes = bytesTransferred;
                            } else if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
                                dataUsageSummaryMonthWifiBytes = bytesTransferred;
                            }
                        }

                        // View updates must run on the UI thread, so the refresh is posted back
                        // rather than made here. Each of the four summary queries triggers its own
                        // refresh, and the screen fills in as each one finishes.
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateUIWithUsageBytesSummary();
                            }
                        });


                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
