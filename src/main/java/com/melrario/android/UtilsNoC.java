/*
 * Stateless helpers cover several areas: square thumbnails rotated to match their file's EXIF
 * orientation, storage capacity read through StatFs, byte and duration strings, battery level and
 * charging state, and battery-life estimates. The class has no fields, so its methods can be
 * called in any order on any instance. Images pass from getThumbnailAndAdjustRotation to
 * adjustRotation to rotateBimap. The internal and external storage wrappers all go through
 * getFreeMemory or getTotalMemory. The notification helpers turn percentages and byte counts into
 * drawable ids. Both millis-until-empty estimators fall back to computeMillisTilEmptyGuess when
 * the discharge history cannot give a rate.
 */
package com.melrario.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

public class UtilsNoC {

    //make bitmap and adjust its rotation as necessary
    public Bitmap getThumbnailAndAdjustRotation(Bitmap bitmap_, String filename_) {
        // Crops the centred square whose edge is the shorter side, so a 4000x3000 bitmap becomes
        // 3000x3000. OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the source bitmap, so
        // callers must not draw bitmap_ after this call. A null input returns null before any EXIF
        // read.
        Bitmap thumbnail = null;

        if (bitmap_ == null) {
            return thumbnail;
        }

        //determine appropriate edge length given original image dims
        int edgeLen = Math.min(bitmap_.getWidth(), bitmap_.getHeight());

        //make thumb of this length
        thumbnail = ThumbnailUtils.extractThumbnail(bitmap_, edgeLen, edgeLen, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        //now adjust this rotation as necessary
        return adjustRotation(thumbnail, filename_);
    }

    //if saved as portrait/rotate, image needs to be rotated!
    public Bitmap adjustRotation(Bitmap bit, String path) {

    //get image and adjust orientation if necessary
    //if saved as portrait/rotate, image needs to be rotated!
    Bitmap retBitmap = bit;
    // The ExifInterface constructor throws IOException when the file cannot be read, and the catch
    // then returns the bitmap unrotated. The same happens when the path has no orientation tag.
    try {

        ExifInterface exif = new ExifInterface(path);
        String rotation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        // The tag is compared as the string form of the ExifInterface constants. Only the 90, 180
        // and 270 values rotate; normal, missing or any other orientation value returns the input
        // bitmap itself.
        if (rotation != null && !rotation.equals(String.valueOf(ExifInterface.ORIENTATION_NORMAL))) {
            int rotationAngle = 0;
            if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))) {
                rotationAngle = 90;
                retBitmap = rotateBimap(bit, (float) rotationAngle);
            } else if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_180))) {
                rotationAngle = 180;
                retBitmap = rotateBimap(bit, (float) rotationAngle);
            } else if (rotation.equals(String.valueOf(ExifInterface.ORIENTATION_ROTATE_270))) {
                rotationAngle = 270;
                retBitmap = rotateBimap(bit, (float) rotationAngle);
            }
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
    return retBitmap;
    }

    /**
     * Builds a new bitmap turned clockwise by angle through a rotation matrix, so width and height
     * swap for 90 and 270. Passing true enables filtering for smoother edges. The input bitmap is
     * left alone, not recycled.
     */
    public Bitmap rotateBimap(Bitmap abitmap, float angle) {
        Matrix mt = new Matrix(); //important!
        mt.postRotate(angle);
        return Bitmap.createBitmap(abitmap, 0, 0, abitmap.getWidth(), abitmap.getHeight(), mt, true);
    }


    /**
     * A null or blank path returns 0 without touching the file system. File.length also gives 0
     * for a file that does not exist.
     */
    public int getFileSize(String aPath) {
        int length = 0;
        if (aPath == null || aPath.trim().length() == 0)
            return length;
        else {
            File file = new File(aPath);
            long fileLen = file.length(); //0 length
            return (int) fileLen;
        }
    }


    /**
     * Uses the current time in the default time zone and zeroes the hour, minute, second and
     * millisecond fields. MONTHLY also moves the date to day 1, so a call on the 17th returns
     * midnight of the 1st. Any other time frame returns midnight of today.
     */
    public long getStartOfDayTimeStampMillis(UsageAppInfo.TIME_FRAME timeFrame_) {
        Calendar c = new GregorianCalendar();

        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        if (UsageAppInfo.TIME_FRAME.MONTHLY == timeFrame_) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }

        Date midnight = c.getTime();
        long midnight_ts = midnight.getTime();

        return midnight_ts;
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
     */
    private static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns free bytes on external storage. It returns -1 when storage is not mounted or StatFs
     * throws, and -2 when the product comes out zero or negative, so callers can tell the two
     * failures apart.
     */
    public long getAvailableExternalMemorySize() {

        long availableSpace = -1L;

        try {
            if (externalMemoryAvailable()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());

                // Newer SDKs use the long getters. Older ones widen each int before multiplying,
                // so 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 instead of
                // overflowing int.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    availableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                } else {
                    availableSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
                }

                if (availableSpace <= 0) {
                    availableSpace = -2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableSpace;
    }

    /**
     * Follows the same -1 (not mounted or error) and -2 (non-positive size) rules as the
     * available-space method, but uses the total block count.
     */
    public long getTotalExternalMemorySize() {
        long totalSpace = -1L;

        try {
            if (externalMemoryAvailable()) {
                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());

                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    totalSpace = stat.getBlockSizeLong() * stat.getBlockCountLong();
                } else {
                    totalSpace = (long) stat.getBlockSize() * (long) stat.getBlockCount();
                }

                if (totalSpace <= 0) {
                    totalSpace = -2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalSpace;
    }

    /**
     * Unlike the external-memory methods above, this one has no mount check and no catch, so
     * anything the StatFs constructor throws for path_ reaches the caller.
     */
    public long getTotalMemory(File path_) {
        long mem = 0L;
        StatFs stat = new StatFs(path_.getAbsolutePath());
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mem = stat.getBlockCountLong() * stat.getBlockSizeLong();
        } else {
            mem = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        }
        return mem;
    }

    /**
     * Counts only blocks available to apps, times block size, and widens to long before
     * multiplying on older SDKs.
     */
    public long getFreeMemory(File path) {
        StatFs stats = new StatFs(path.getAbsolutePath());
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
        } else {
            return (long) stats.getAvailableBlocks() * (long) stats.getBlockSize();
        }
    }

    /**
     * Internal storage means the data directory, while the external variants below use the
     * external storage directory. All four wrappers share the no-catch behaviour of getFreeMemory
     * and getTotalMemory.
     */
    public long getFreeInternalMemory() {
        return getFreeMemory(Environment.getDataDirectory());
    }

    public long getTotalInternalMemory() {
        return getTotalMemory(Environment.getDataDirectory());
    }

    public long getFreeExternalMemory() {
        return getFreeMemory(Environment.getExternalStorageDirectory());
    }

    public long getTotalExternalMemory() {
        return getTotalMemory(Environment.getExternalStorageDirectory());
    }

    /**
     * Uses binary units. Under 1024 the raw count is shown, and negative values also land there.
     * KB is truncated to a whole number and ignores numDecimals_, so 1536 gives "1 KB". MB and GB
     * use numDecimals_ with the English locale, so the decimal separator is always a point:
     * 1,572,864 with 1 decimal gives "1.5 MB".
     */
    public String convertBytesToReadableString(long numBytes_, int numDecimals_) {

        long oneMB = 1024 * 1024;
        long oneGB = oneMB * 1024;
        String echois = "";
        // For example, 2 decimals builds "%.2f".
        String formatStr = "%."+numDecimals_+"f";

        if (numBytes_ < 1024) {
            echois = numBytes_ + " bytes";
        }  else if (numBytes_ < oneMB) {
            long sizeKB = (long) (numBytes_ / 1024f);
            echois = sizeKB+" KB";
        } else if (numBytes_ < oneGB) {
            double sizeMB = ((double)numBytes_) / 1024.0 / 1024.0;
            echois = String.format(Locale.ENGLISH, formatStr, sizeMB);
            echois += " MB";
        } else {
            double sizeGB = ((double)numBytes_) / 1024.0 / 1024.0 / 1024.0;
            echois = String.format(Locale.ENGLISH, formatStr, sizeGB);
            echois += " GB";
        }

        return echois;
    }

    /**
     * Sub-second parts are truncated. For example, 3,723,000 ms is 3723 s, which splits into 1 h,
     * 2 min and 3 s and gives "1:02:03". Under an hour the minutes are not padded, so 125,000 ms
     * gives "2:05". The "0:0" default survives only if an exception is caught.
     */
    public String makeTimeStringForMillis(long timeInMillis_) {
        String ret = "0:0";

        try {
            //convert to seconds
            long durationSeconds = timeInMillis_ / 1000;
            long hours = durationSeconds / 3600;
            long minutes = (durationSeconds - hours * 3600) / 60;
            long seconds = (durationSeconds) - ((hours * 3600) + (minutes * 60));
            String minutesString = minutes+"";
            if (minutes < 10) {
                minutesString = "0"+minutes;
            }
            String secondsString = seconds+"";
            if (seconds < 10) {
                secondsString = "0"+seconds;
            }
            if (hours > 0) {
                ret = hours + ":" + minutesString + ":" + secondsString;
            }
            else {
                ret = minutes + ":" + secondsString;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Whole hours, truncated: 5,399,999 ms gives 1.
     */
    public long getHoursFromMillis(long timeInMillis_) {
        return (timeInMillis_ / 1000 / 3600);
    }

    /**
     * Minutes left over after whole hours, always 0 to 59 for non-negative input: 5,400,000 ms
     * gives 30.
     */
    public long getMinutesFromMillis(long timeInMillis_) {
        long durationSeconds = timeInMillis_ / 1000;
        long hours = durationSeconds / 3600;
        return (durationSeconds - hours*3600) / 60;
    }

    /**
     * Seconds are dropped. For example, 5,400,000 ms gives "1h 30m", and 2,700,000 ms gives "45m"
     * because the hour label is left out at zero hours.
     */
    public String makeTimeStringForMillisLabeled(long timeInMillis_) {
        String ret = "0h 0m";

        try {
            //convert to seconds
            long durationSeconds = timeInMillis_ / 1000;
            long hours = durationSeconds / 3600;
            long minutes = (durationSeconds - hours * 3600) / 60;

            if (hours > 0) {
                ret = hours + "h " + minutes + "m";
            }
            else {
                ret = minutes + "m";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    /**
     * Schedules a wake-up alarm on the elapsed-realtime clock that fires first at once and then
     * every 20 seconds, each time broadcasting to DataHealthReceiver with DATA_USAGE_LAUNCH set to
     * 123. The fixed request code and FLAG_UPDATE_CURRENT make repeated calls produce an equal
     * PendingIntent, so setRepeating replaces the earlier alarm instead of adding another. Errors
     * are only printed.
     */
    public void setDataUsageReminder(Context context_) {

        try {
            Intent intent1 = new Intent(context_, DataHealthReceiver.class);
            intent1.putExtra("DATA_USAGE_LAUNCH", 123);
            PendingIntent senderDataUsageIntent = PendingIntent.getBroadcast(context_,
                    123, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            //repeats every 20 seconds, starting now
            long timeFromNow = SystemClock.elapsedRealtime();
            AlarmManager am = (AlarmManager) context_.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeFromNow, 20 * 1000, senderDataUsageIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The device-health notification setting that AppRMS keeps, read from a Context for the
     * service and the receiver, which have no MainActivity. On until the user turns it off.
     */
    public boolean getIsDeviceHealthNotificationEnabled(Context context_) {
        return context_.getSharedPreferences(AppRMS.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(AppRMS.DEVICE_HEALTH_NOTIFICATION_ENABLED_FLAG, true);
    }

    /**
     * Below SDK 23 this always returns false. Otherwise it reads the usage-stats app op for this
     * uid and package. MODE_DEFAULT defers to the granted state of the PACKAGE_USAGE_STATS
     * permission, MODE_ALLOWED grants, and any other mode or any exception denies.
     */
    public boolean getDoWeHavePackageUsageStatsPermission(Context context_) {
        boolean isPermitted = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager appOps = (AppOpsManager) context_
                        .getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), context_.getPackageName());

                //1. Default mode: fall back to the regular permission check
                if (mode == AppOpsManager.MODE_DEFAULT) {
                    isPermitted = (context_.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
                }
                //2. The app op is explicitly allowed
                else if (mode == AppOpsManager.MODE_ALLOWED) {
                    isPermitted = true;
                }
                //3. None of the above!
                else {
                    isPermitted = false;
                }
            }
        } catch (Exception e) {
            isPermitted = false;
            e.printStackTrace();
        }
        return isPermitted;
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without keeping a registration. Level is divided by scale and truncated to a
     * percentage: level 57 with scale 100 gives 57, and level 3 with scale 5 gives 60. An
     * exception leaves 0.
     */
    public int getBatteryPercentageAsInt(Context context) {
        int batteryPctInt = 0;
        try {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) : 0;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

            float batteryPct = ((float) level / (float) scale);
            batteryPctInt = (int) (batteryPct * 100);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return batteryPctInt;
    }

    /**
     * Reads the same sticky battery intent. Both CHARGING and FULL count as charging. A missing
     * intent yields status -1 and so false.
     */
    public boolean getIsCharging(Context context) {
        boolean isCharging = false;

        try {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
            if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
                isCharging = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return isCharging;
    }

    /**
     * Formats the current month with the "MMM" pattern in the default locale, for example "Jan"
     * under English.
     */
    public String get3LetterMonthString() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat month_date = new SimpleDateFormat("MMM");
        String month_now = month_date.format(cal.getTime());
        return month_now;
    }

    /**
     * Thresholds are in binary megabytes: below 104,857,600 bytes (100 MB) picks circle_red, and
     * below 209,715,200 bytes (200 MB) picks circle_yellow. A value of 150 MB therefore picks
     * yellow, and anything at or above 200 MB stays circle_green.
     */
    public int getNotifStorageIconDrawableBackground(long deviceStorageAvailable_) {
        int storageBkgDrawable = R.drawable.circle_green;
		 if (deviceStorageAvailable_ < 100 * 1024 * 1024) {
		     storageBkgDrawable = R.drawable.circle_red;
		 } else if (deviceStorageAvailable_ < 200 * 1024 * 1024) {
		     storageBkgDrawable = R.drawable.circle_yellow;
		 }
        return storageBkgDrawable;
    }

    /**
     * Gives whole binary megabytes with no unit, rounded by the formatter, so 1,572,864 bytes (1.5
     * MB) gives "2". An empty string is returned only if formatting throws.
     */
    public String convertBytesToMBString(long numBytes_) {
        String retValue = "";
        try {
            double sizeMB = ((double)numBytes_) / 1024.0 / 1024.0;
            retValue = String.format(Locale.ENGLISH, "%.0f", sizeMB);
        }
        catch (Exception e) { e.printStackTrace(); }
        return retValue;
    }

    /**
     * Bands include their upper bound: 0 to 20 picks circle_red, 21 to 40 circle_yellow2, 41 to 60
     * circle_yellow, 61 to 80 circle_green2, and above 80 circle_green.
     */
    public int getNotifBatteryBackgroundDrawable(int batteryPercentNow_) {
        int batteryBkgDrawable = R.drawable.circle_green;

        if (batteryPercentNow_ <= 20) {
            batteryBkgDrawable = R.drawable.circle_red;
        }
        else if (batteryPercentNow_ <= 40) {
            batteryBkgDrawable = R.drawable.circle_yellow2;
        }
        else if (batteryPercentNow_ <= 60) {
            batteryBkgDrawable = R.drawable.circle_yellow;
        }
        else if (batteryPercentNow_ <= 80) {
            batteryBkgDrawable = R.drawable.circle_green2;
        }

        return batteryBkgDrawable;
    }

    /**
     * Charging overrides the level. Otherwise the bands are below 10 notif_battery, 10 to 29 _25,
     * 30 to 54 _50, 55 to 79 _75, and 80 and up _100.
     */
    public int getNotifBatteryIcon(int batteryPercentNow_, boolean isCharging_) {

        int batteryDrawable = isCharging_ ? R.drawable.notif_battery_charge :
                (batteryPercentNow_ < 10) ? R.drawable.notif_battery    :
                        (batteryPercentNow_ < 30) ? R.drawable.notif_battery_25    :
                                (batteryPercentNow_ < 55) ? R.drawable.notif_battery_50    :
                                        (batteryPercentNow_ < 80) ? R.drawable.notif_battery_75    :
                                                R.drawable.notif_battery_100;

        return batteryDrawable;
    }


    /**
     * A full battery, missing disconnect data, or no drop since disconnect falls back to 14
     * minutes per percent. timeLastDisconnect_ must be wall-clock epoch milliseconds, because it
     * is subtracted from System.currentTimeMillis.
     */
    public long computeMillisUntilEmptyNew(int batteryPercentNow_, long timeLastDisconnect_,
                                        int batteryPercentAtDisconnect_) {

        long computedTime = 0L;
        try {

            if (batteryPercentNow_ >= 100) {
                computedTime = computeMillisTilEmptyGuess(batteryPercentNow_);
            }
            else if (timeLastDisconnect_ <= 0 || batteryPercentAtDisconnect_ <= 0) {
                computedTime = computeMillisTilEmptyGuess(batteryPercentNow_);
            }
            else {
                int batteryDiff = batteryPercentAtDisconnect_ - batteryPercentNow_;
                if (batteryDiff <= 0) {
                    computedTime = computeMillisTilEmptyGuess(batteryPercentNow_);
                }
                else {

                    long millisSinceDisconnect = System.currentTimeMillis() - timeLastDisconnect_;
                    // Observed drain rate. For example, dropping from 80 to 60 over 7,200,000 ms
                    // gives 360,000 ms per percent.
                    float millisPerPercent = ((float) millisSinceDisconnect) / (float) batteryDiff;
                    long millisPerPercentForGuessMax =  20 * 60 * 1000; //20 min in milliseconds
                    // Caps slow drains at 20 minutes per percent so a long idle period cannot
                    // inflate the estimate without limit.
                    if (millisPerPercent > millisPerPercentForGuessMax) {
                        millisPerPercent = millisPerPercentForGuessMax;
                    }

                    //Estimate Time Remaining using percentage formula and then add a bonus of up to
                    // 20%, scaled by the current battery level
                    long computedTimeRemaining = ((long) (((float) batteryPercentNow_) * millisPerPercent));

                    // The bonus grows with the current level. Continuing the example at 60
                    // percent, 60 × 360,000 = 21,600,000 ms, the bonus is 0.12, and the result is
                    // 24,192,000 ms.
                    float bonusPercent = (((float) batteryPercentNow_) / 100f) * 0.20f; //up to 20% bonus
                    computedTime = computedTimeRemaining + ((long) (((float) computedTimeRemaining) * bonusPercent));

                    //get smarter with time guessing at hi batt pct's
                    if (batteryPercentNow_ > 90) {
                        long guess = computeMillisTilEmptyGuess(batteryPercentNow_);
                        // Above 90 percent the result is blended with the fixed guess. The guess
                        // weight is 0.5 − 0.05 × (100 − level), so it is 0.05 at 91 and 0.25 at
                        // 95. Level 100 never reaches this branch because the first check handles
                        // it.
                        float pct = ((float) (100 - batteryPercentNow_) / 10f);
                        float percentGuess = 0.5f - (0.5f * pct);
                        float percentComputed = 1.0f - percentGuess;
                        computedTime = (long) (guess * percentGuess + computedTime * percentComputed);
                    }

                }
            }
        }
        catch (Exception e) {
            // Any exception makes the estimate 0 rather than letting it reach the caller.
            e.printStackTrace();
            computedTime = 0L;
        }
        return computedTime;
    }

    /**
     * Uses the same rate, 20-minute cap and bonus as computeMillisUntilEmptyNew. Unlike that
     * method, it has no early return for a full battery and no blend with the guess above 90
     * percent.
     */
    public long computeMillisUntilEmpty(int batteryPercentNow_, long timeLastDisconnect_,
                                               int batteryPercentAtDisconnect_) {
        long computedTime = 0L;
        try {

            if (timeLastDisconnect_ <= 0 || batteryPercentAtDisconnect_ <= 0) {
                computedTime = computeMillisTilEmptyGuess(batteryPercentNow_);
            }
            else {
                int batteryDiff = batteryPercentAtDisconnect_ - batteryPercentNow_;
                if (batteryDiff <= 0) {
                    computedTime = computeMillisTilEmptyGuess(batteryPercentNow_);
                }
                else {

                    long millisSinceDisconnect = System.currentTimeMillis() - timeLastDisconnect_;
                    float millisPerPercent = ((float) millisSinceDisconnect) / (float) batteryDiff;
                    long millisPerPercentForGuessMax =  20 * 60 * 1000; //20 min in milliseconds
                    if (millisPerPercent > millisPerPercentForGuessMax) {
                        millisPerPercent = millisPerPercentForGuessMax;
                    }

                    //Estimate Time Remaining using percentage formula and then add a bonus of up to
                    // 20%, scaled by the current battery level
                    float bonusPercent = (((float) batteryPercentNow_) / 100f) * 0.20f; //up to 20% bonus
                    long computedTimeRemaining = ((long) (((float) batteryPercentNow_) * millisPerPercent));
                    computedTime = computedTimeRemaining + ((long) (((float) computedTimeRemaining) * bonusPercent));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            computedTime = 0L;
        }
        return computedTime;
    }

    /**
     * Fixed rate of 14 minutes per percent, so 50 percent gives 42,000,000 ms (11 h 40 min). Int
     * callers widen to long here, so the product cannot overflow.
     */
    private long computeMillisTilEmptyGuess(long batteryPercentNow_) {
        long millisPerPercentForGuess = 14 * 60 * 1000; //14 min in milliseconds
        return (batteryPercentNow_ * millisPerPercentForGuess);
    }

    /**
     * Both ends are inclusive: rndInt(1, 6) calls nextInt(6) and adds 1, giving 1 to 6. When max_
     * is below min_, the bound is not positive and nextInt throws IllegalArgumentException. A new
     * Random is created on every call.
     */
    public int rndInt(int min_, int max_){
        Random rn = new Random();
        return rn.nextInt(max_ - min_ + 1) + min_;
    }
}
