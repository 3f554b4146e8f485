/*
 * Stores and reads the app's persistent settings and counters in one private SharedPreferences
 * file, through a single editor opened in the constructor. Getters read from the preferences
 * object with a fixed default per key, and each setter or counter increment puts its value and
 * calls commit, so the value is on disk before the method returns. The display-name getter builds
 * a name from the device when none is stored, and the paid check combines two independent flags.
 * Every method relies on the constructor having set both the preferences object and the editor.
 */
package com.melrario.android;

import android.content.SharedPreferences;
import android.os.Build;

import com.melrario.lightning.BundleNumEachMediaType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * App Level Record Management System. This is where global persistent settings are saved.
 */
class AppRMS {
    /**
     * Used to open the preferences file and to reach the user-name guess in getDisplayName.
     */
    private MainActivity mainActivity;
    private static final String TAG = "AppRMS";
    private boolean userHadPaidTestFlag = false;
    private SharedPreferences settings;

    public AppRMS(MainActivity mainActivity_) {
        mainActivity = mainActivity_;
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file; settings must be
        // assigned before the editor below, which is obtained from it.
        settings = mainActivity.getSharedPreferences(PREFS_NAME, 0);
        // One editor is reused for every write, and each put is followed by a commit that flushes
        // it to disk synchronously.
        editor = settings.edit();
    }

    /**
     * Returns the stored name, or builds one from a guessed user name and the device manufacturer;
     * the built name is never saved, so it is rebuilt on every call until setDisplayName stores a
     * value.
     */
    public String getDisplayName() {
        String toReturn;// the first time, try to guess a name from the device

        try {
            toReturn = settings.getString(AppRMS.PREF_DISPLAY_NAME, EMPTY_USERNAME);

            // EMPTY_USERNAME doubles as the getString default, so a missing key, a stored prompt
            // text and a blank name all count as unset.
            if (toReturn.equals(EMPTY_USERNAME) || toReturn.trim().length() == 0) {
                toReturn = mainActivity.utils.guessUsernameFromDevice();

                // Capitalises only when the trimmed guess is longer than one character: "jo"
                // becomes "Jo", while a one-letter guess is left as it is.
                if (toReturn != null && toReturn.trim().length() > 1) {
                    toReturn = toReturn.substring(0, 1).toUpperCase() + toReturn.substring(1);
                }

                String deviceName = Build.MANUFACTURER;

                // With the guess "Jo" and a manufacturer of "xyz" the result is "Jo's Xyz"; a null
                // or one-character manufacturer gives "Jo's Android" instead.
                if (deviceName != null && deviceName.length() > 1) {
                    deviceName = deviceName.substring(0, 1).toUpperCase() + deviceName.substring(1);
                    toReturn += "'s " + deviceName;
                } else {
                    toReturn += "'s Android";
                }
            }
        } catch (Exception e) {
            // Any exception while reading or building the name falls back to the plain label
            // "Android".
            toReturn = "Android";
        }

        return toReturn;
    }

    public void setDisplayName(String displayName_) {
        saveToEditor(AppRMS.PREF_DISPLAY_NAME, displayName_);
    }

    /**
     * Commits synchronously, so the name is on disk when setDisplayName returns.
     */
    private void saveToEditor(String key_, String value_) {
        editor.putString(key_, value_);
        editor.commit();
    }

    /**
     * Name of the preferences file; changing it or any key string below makes earlier saved values
     * unreachable, and the getters then return their defaults.
     */
    public static final String PREFS_NAME = "FS3RMS";
    public static final String EMPTY_USERNAME = "Please enter a name";
    public static final String PREF_DISPLAY_NAME = "DISPLAY_NAME";
    public static final String PREF_RESTRICT_DATA = "RESTRICT_DATA";
    public static final String PREF_SEND_COMPRESSED = "SEND_COMPRESSED";
    public static final String PREF_USER_HAS_PAID = "USER_HAS_PAID";
    public static final String PREF_USER_UNLOCKED_WITH_CODE = "USER_UNLOCKED_WITH_CODE";
    public static final String PREF_DISCOVERABLE = "DISCOVERABLE";
    public static final String PREF_NUM_SUCCESSFUL_SENDS = "NUM_SENDS";
    public static final String PREF_NUM_SUCCESSFUL_RECEIVES = "NUM_RECEIVES";
    public static final String PREF_NUM_LAUNCHES = "NUM_LAUNCHES";
    public static final String PREF_APPS_FLYER_INVITOR = "APP_FLYER_INVITOR";
    public static final String PREF_APPS_TO_INSTALL = "APPS_TO_INSTALL";
    public static final String PREF_NAG_HAS_BEEN_SENT = "NAG_HAS_BEEN_SENT";
    public static final String PREF_NEW_VIDEO_NOTIFICATION_TIME = "NEW_VIDEO_NOTIFICATION_TIME";
    public static final String PREF_CONTACT_TAB_UNLOCKED_TIMESTAMP = "CONTACT_TIME_UNLOCK_TIMESTAMP_3";
    public static final String PREF_LEFT_APP_TO_WATCH_REWARD_VIDEO_TIMESTAMP = "LEFT_APP_TO_WATCH_REWARD_VIDEO_TIMESTAMP";
    public static final String PREF_PATH_OF_FILE_WE_ARE_WATCHING = "PATH_OF_FILE_WE_ARE_WATCHING";
    public static final String PREF_LAST_MODIFIED_FILE_WE_ARE_WATCHING = "PATH_LAST_MODIFIED_FILE_WE_ARE_WATCHING";
    public static final String PREF_NUM_TIMES_PROMPTED_FOR_REVIEW = "NUM_REVIEW_PROMPTS";
    public static final int PROMPT_FOR_INVITE_NUM = 8;
    public static final int PROMPT_FOR_REVIEW_NUM = 5;
    public static final int PROMPT_FOR_REVIEW_MAX_TIMES_TO_ASK = 1;


    public int getNumSuccessfulSends() {
        return settings.getInt(PREF_NUM_SUCCESSFUL_SENDS, 0);
    }

    /**
     * Reads the count (0 when unset), adds one and commits, so the first call on a fresh install
     * stores 1; the other incr methods follow the same pattern.
     */
    public void incrNumSuccessfulSends() {
        int curr = getNumSuccessfulSends();

        curr++;

        editor.putInt(PREF_NUM_SUCCESSFUL_SENDS, curr);
        editor.commit();
    }

    public int getNumSuccessfulReceives() {
        return settings.getInt(PREF_NUM_SUCCESSFUL_RECEIVES, 0);
    }

    public void incrNumSuccessfulReceives() {
        int curr = getNumSuccessfulReceives();

        curr++;

        editor.putInt(PREF_NUM_SUCCESSFUL_RECEIVES, curr);
        editor.commit();
    }

    /**
     * Sum of the two stored counters, e.g. 3 sends and 2 receives give 5.
     */
    public int getNumSuccessfulTransfers() {
        return getNumSuccessfulReceives() + getNumSuccessfulSends();
    }

    /**
     * Returns a constant 0 and reads no preference.
     */
    public int getNumSuccessfulTransfersForTesting() {
        return 0;
    }

    public int getNumLaunches() {
        return settings.getInt(PREF_NUM_LAUNCHES, 0);
    }

    public void incrNumLaunches() {
        int curr = getNumLaunches();

        curr++;

        editor.putInt(PREF_NUM_LAUNCHES, curr);
        editor.commit();
    }

    public int getNumTimsPromptedForReviewSoFar() {
        return settings.getInt(PREF_NUM_TIMES_PROMPTED_FOR_REVIEW, 0);
    }

    public void incrNumReviewPrompts() {
        int curr = getNumTimsPromptedForReviewSoFar();

        curr++;

        editor.putInt(PREF_NUM_TIMES_PROMPTED_FOR_REVIEW, curr);
        editor.commit();
    }

    /**
     * True only until incrNumLaunches has run once, so it has to be checked before the current
     * launch is counted.
     */
    public boolean getIsFirstTimeLaunched() {
        return getNumLaunches() == 0;
    }

    public void setPrefRestrictData(boolean flag_) {
        // Exceptions from the write are swallowed, leaving the previous value in place without
        // telling the caller; the other two boolean setters below behave the same way.
        try {
            editor.putBoolean(PREF_RESTRICT_DATA, flag_);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean getPrefRestrictData() {
        return settings.getBoolean(PREF_RESTRICT_DATA, false);
    }

    public void setPrefSendCompressed(boolean flag_) {
        try {
            editor.putBoolean(PREF_SEND_COMPRESSED, flag_);
            editor.commit();
        } catch (Exception e) {
        }
    }

    public boolean getPrefSendCompressed() {
        // Defaults to true, so compressed sending is on until it is explicitly turned off.
        return settings.getBoolean(PREF_SEND_COMPRESSED, true);
    }

    public boolean getPrefDiscoverable() {
        // Defaults to true as well, so the device counts as discoverable until the flag is stored
        // as false.
        return settings.getBoolean(PREF_DISCOVERABLE, true);
    }

    public void setPrefDiscoverable(boolean flag_) {
        try {
            editor.putBoolean(PREF_DISCOVERABLE, flag_);
            editor.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Saves the first invitor seen and checks whether the given invitor was already used
     *
     * @return true if the ID has already been used, false if it has not
     */
    public boolean getHasAppsFlyerInviteIDBeenUsed(String invitorID_) {
        // Null or blank IDs are reported as already used, so they are treated like a repeat and
        // nothing is stored.
        if (invitorID_ == null || invitorID_.trim().length() == 0) {
            return true; // we should ignore this
        }

        boolean toReturn = false;
        // Only the first accepted invitor is ever stored; later IDs are compared with it and never
        // replace it.
        String usedInvitor = settings.getString(PREF_APPS_FLYER_INVITOR, null);

        if (usedInvitor == null) {
            // this is our first invitor, save it
            editor.putString(PREF_APPS_FLYER_INVITOR, invitorID_);
            editor.commit();
            toReturn = false;
        } else {
            // Surrounding whitespace is ignored on both sides: with "abc" stored, " abc " returns
            // true and "xyz" returns false, and since "xyz" is not saved it returns false again on
            // the next call.
            if (usedInvitor.trim().equals(invitorID_.trim())) {
                toReturn = true;
            } else {
                toReturn = false;
            }
        }

        return toReturn;
    }

    public void setAppsToInstall(ArrayList<String> listOfPathNames_) {
        try {
            // The HashSet drops duplicate paths and the list order, because putStringSet can only
            // store a set; a null list makes addAll throw, which is caught here, and nothing is
            // stored.
            Set<String> set = new HashSet<String>();
            set.addAll(listOfPathNames_);
            editor.putStringSet(PREF_APPS_TO_INSTALL, set);
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when nothing was saved and null only if reading throws; element order
     * follows the stored set, not the order passed to setAppsToInstall.
     */
    public ArrayList<String> getAppsToInstall() {
        ArrayList<String> toReturn = null;

        try {
            Set<String> set = settings.getStringSet(PREF_APPS_TO_INSTALL, null);

            if (set == null) {
                toReturn = new ArrayList<String>();
            } else {
                toReturn = new ArrayList<String>(set);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return toReturn;
    }

    public void setPrefNagHasBeenSent(boolean flag_) {
        editor.putBoolean(PREF_NAG_HAS_BEEN_SENT, flag_);
        editor.commit();
    }

    public boolean getPrefNagHasBeenSent() {
        return settings.getBoolean(PREF_NAG_HAS_BEEN_SENT, false);
    }

    public void setIsPaidVersion(boolean flag_) {
        editor.putBoolean(PREF_USER_HAS_PAID, flag_);
        editor.commit();
    }

    /**
     * Use this method to determine if unlimited / ad free is on.
     *
     * @return true if the user has bought the unlimited version of the app.
     */
    public boolean getIsPaidVersion() {
        // Either flag grants the paid state, a purchase recorded through setIsPaidVersion or an
        // unlock recorded through setPrefUserUnlockedWithCode; clearing one leaves the other in
        // effect.
        boolean pref = settings.getBoolean(PREF_USER_HAS_PAID, false);

        if (pref) {
            return true;
        } else {
            // check to see if they unlocked with a code

            if (getPrefUserUnlockedWithCode()) {
                return true;
            } else {
                return false;
            }
        }
    }

    public long getContactTabUnlockedTimeStamp() {
        // Returns 0 when no timestamp has been stored.
        return settings.getLong(PREF_CONTACT_TAB_UNLOCKED_TIMESTAMP, 0);
    }

    public void setContactTabUnlockedTimestamp(long timestamp_) {
        editor.putLong(PREF_CONTACT_TAB_UNLOCKED_TIMESTAMP, timestamp_);
        editor.commit();
    }

    public void setLeftAppToWatchRewardVideoTimestamp(long timestamp_) {
        editor.putLong(PREF_LEFT_APP_TO_WATCH_REWARD_VIDEO_TIMESTAMP, timestamp_);
        editor.commit();
    }

    public long getLeftAppToWatchRewardVideoTimestamp() {
        return settings.getLong(PREF_LEFT_APP_TO_WATCH_REWARD_VIDEO_TIMESTAMP, 0);
    }

    public void setPrefUserUnlockedWithCode(boolean flag_) {
        editor.putBoolean(PREF_USER_UNLOCKED_WITH_CODE, flag_);
        editor.commit();
    }

    public boolean getPrefUserUnlockedWithCode() {
        return settings.getBoolean(PREF_USER_UNLOCKED_WITH_CODE, false);
    }

    public static final String PHONE_DUP_NUM_CONTACTS = "DUP_NUM_CONTACTS";
    public static final String PHONE_DUP_NUM_PHOTOS = "DUP_NUM_PHOTOS";
    public static final String PHONE_DUP_NUM_VIDEOS = "DUP_NUM_VIDEOS";
    public static final String PHONE_DUP_NUM_APPS = "DUP_NUM_APPS";
    public static final String PHONE_DUP_NUM_AUDIO = "DUP_NUM_AUDIO";
    public static final String PHONE_DUP_NUM_FILES = "DUP_NUM_FILES";
    public static final String PHONE_DUP_NUM_CALL_LOGS = "DUP_NUM_CALL_LOGS";
    public static final String PHONE_DUP_NUM_SMS = "DUP_NUM_SMS";
    /**
     * Created once in the constructor from settings and shared by every write method in this
     * class.
     */
    SharedPreferences.Editor editor;

    /**
     * Puts all eight counts and commits once, so they reach disk together; the bundle must not be
     * null.
     */
    public void saveNumFilesCurrentPhoneDuplicate(BundleNumEachMediaType bundleNumEachMediaType) {
        editor.putLong(PHONE_DUP_NUM_CONTACTS, bundleNumEachMediaType.numContacts);
        editor.putLong(PHONE_DUP_NUM_PHOTOS, bundleNumEachMediaType.numPhotos);
        editor.putLong(PHONE_DUP_NUM_VIDEOS, bundleNumEachMediaType.numVideos);
        editor.putLong(PHONE_DUP_NUM_APPS, bundleNumEachMediaType.numApps);
        editor.putLong(PHONE_DUP_NUM_AUDIO, bundleNumEachMediaType.numAudio);
        editor.putLong(PHONE_DUP_NUM_FILES, bundleNumEachMediaType.numFiles);
        editor.putLong(PHONE_DUP_NUM_CALL_LOGS, bundleNumEachMediaType.numCallLogs);
        editor.putLong(PHONE_DUP_NUM_SMS, bundleNumEachMediaType.numSMSLogs);
        editor.commit();
    }

    /**
     * Builds a new bundle on each call; any count never saved reads as 0.
     */
    public BundleNumEachMediaType getNumFilesCurrentPhoneDuplicate() {
        BundleNumEachMediaType toReturn = new BundleNumEachMediaType();
        toReturn.numContacts = settings.getLong(PHONE_DUP_NUM_CONTACTS, 0);
        toReturn.numPhotos = settings.getLong(PHONE_DUP_NUM_PHOTOS, 0);
        toReturn.numVideos = settings.getLong(PHONE_DUP_NUM_VIDEOS, 0);
        toReturn.numApps = settings.getLong(PHONE_DUP_NUM_APPS, 0);
        toReturn.numAudio = settings.getLong(PHONE_DUP_NUM_AUDIO, 0);
        toReturn.numFiles = settings.getLong(PHONE_DUP_NUM_FILES, 0);
        toReturn.numCallLogs = settings.getLong(PHONE_DUP_NUM_CALL_LOGS, 0);
        toReturn.numSMSLogs = settings.getLong(PHONE_DUP_NUM_SMS, 0);

        return toReturn;
    }

    public static final String PHONE_DUP_CHECK_FOR_IMPORTS = "PHONE_DUP_CHECK_FOR_IMPORTS";

    public void setPhoneDupCheckForImports(boolean flag_) {
        editor.putBoolean(PHONE_DUP_CHECK_FOR_IMPORTS, flag_);
        editor.commit();
    }

    public boolean getPhoneDupCheckForImports() {
        return settings.getBoolean(PHONE_DUP_CHECK_FOR_IMPORTS, false);
    }

    public static final String DEFAULT_SMS_APP = "DEFAULT_SMS_APP";

    public void saveUserDefaultSmsApp(String defaultSmsApp_) {
        editor.putString(DEFAULT_SMS_APP, defaultSmsApp_);
        editor.commit();
    }

    public String getSavedUserDefaultSmsApp() {
        // Returns null when nothing has been saved.
        return settings.getString(DEFAULT_SMS_APP, null);
    }

    public static final String TRAFFIC_STATS_TOTAL_SO_FAR_WIFI_DAY = "TS_TOTAL_SO_FAR_WIFI_DAY";
    public static final String TRAFFIC_STATS_TOTAL_SO_FAR_MOBILE_DAY = "TS_TOTAL_SO_FAR_MOBILE_DAY";
    public static final String TRAFFIC_STATS_TOTAL_SO_FAR_WIFI_MONTH = "TS_TOTAL_SO_FAR_WIFI_MONTH";
    public static final String TRAFFIC_STATS_TOTAL_SO_FAR_MOBILE_MONTH = "TS_TOTAL_SO_FAR_MOBILE_MONTH";
    public static final String TRAFFIC_STATS_LAST_COLLECTED_DAY = "TS_LAST_COLLECTED_DAY";
    public static final String TRAFFIC_STATS_LAST_COLLECTED_MONTH = "TS_LAST_COLLECTED_MONTH";
    public static final String LAST_TRAFFIC_STATS_VALUE_WIFI_TOTAL = "LAST_TS_WIFI_TOTAL";
    public static final String LAST_TRAFFIC_STATS_VALUE_MOBILE_TOTAL = "LAST_TS_MOBILE_TOTAL";

    /**
     * Reads the LAST_TRAFFIC_STATS_VALUE_MOBILE_TOTAL key, returning 0 when it is unset.
     */
    public long getLastTrafficStatsValueTotal() {
        return settings.getLong(LAST_TRAFFIC_STATS_VALUE_MOBILE_TOTAL, 0);
    }

    public static final String DEVICE_HEALTH_NOTIFICATION_ENABLED_FLAG = "DEVICE_HEALTH_NOTIFICATION_ENABLED_FLAG";

    public boolean getIsDeviceHealthNotificationEnabled() {
        // Defaults to true, so the notification is enabled until it is explicitly switched off.
        return settings.getBoolean(DEVICE_HEALTH_NOTIFICATION_ENABLED_FLAG, true);
    }

    public void setDeviceHealthNotificationEnabledFlag(boolean flag_) {
        editor.putBoolean(DEVICE_HEALTH_NOTIFICATION_ENABLED_FLAG, flag_);
        editor.commit();
    }

    public static final String TIME_LAST_NOTIFICATION_UPDATE = "TIME_LAST_NOTIFICATION_UPDATE";

    /**
     * Returns 0 until a time has been stored.
     */
    public long getTimeLastNotificationUpdated() {
        return settings.getLong(TIME_LAST_NOTIFICATION_UPDATE, 0);
    }

    public void setTimeLastNotificationUpdate(long timeStamp_) {
        editor.putLong(TIME_LAST_NOTIFICATION_UPDATE, timeStamp_);
        editor.commit();
    }

    public static final String TIME_LAST_POWER_CONNECT = "TIME_LAST_POWER_CONNECT";
    public static final String TIME_LAST_POWER_DISCONNECT = "TIME_LAST_POWER_DISCONNECT";
    public static final String BATTERY_PERCENT_AT_CONNECT = "BATTERY_PERCENT_AT_CONNECT";
    public static final String BATTERY_PERCENT_AT_DISCONNECT = "BATTERY_PERCENT_AT_DISCONNECT";
}
