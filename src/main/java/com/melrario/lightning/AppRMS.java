/*
 * Persists per-install settings in a private SharedPreferences file: the install's unique ID, the
 * display name, an SMS import index and the IDs of an outstanding phone-duplicate pairing bundle.
 * Every write goes through one shared Editor and is committed synchronously. Reads come straight
 * from the preferences object, so a value can be read back as soon as its setter returns. The
 * device push token is different: it lives only in memory, starts empty and is lost with this
 * object.
 */
package com.melrario.lightning;

import android.content.Context;
import android.content.SharedPreferences;

class AppRMS {

    private static final String TAG = "AppRMS";

    /**
     * Default returned by getUniqueIdentifierForThisInstall when no install ID has been saved.
     */
    public static final String NEVER_CREATED_UNIQUE_INSTALL_ID = "";
    public static final String PREF_UNIQUE_INSTALL_ID = "UNIQUE_INSTALL_ID";
    public static final String PREF_DISPLAY_NAME = "DISPLAY_NAME";
    public static final String EMPTY_USERNAME = "";
    public static final String NUM_SMS_IMPORTED_IDX = "NUM_SMS_IMPORTED_IDX";
    private static final String PREFS_NAME = "LightningRMS";

    private Context context;
    private SharedPreferences settings;
    /**
     * A single editor is reused for every write, and each put is committed right away.
     */
    SharedPreferences.Editor editor;

    //pairing code stuff
    public static final String PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_BUNDLE_ID = "PAIRING_BUNDLE_ID";
    public static final String PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_CODE = "PAIRING_BUNDLE_CODE";
    public static final String PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_RECIPIENT_ID = "PAIRING_BUNDLE_RECIPIENT_ID";
    public static final String PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_SENDER_ID = "PAIRING_BUNDLE_SENDER_ID";


    public AppRMS(Context context_) {

        context = context_;
        // Mode 0 is Context.MODE_PRIVATE, so the file is visible only to this app.
        settings = context.getSharedPreferences(PREFS_NAME, 0);
        editor = settings.edit();

    }


    public void setUniqueIdentifierForThisInstall(String uniqueIdentifierForThisInstall_) {

        saveToEditor(PREF_UNIQUE_INSTALL_ID, uniqueIdentifierForThisInstall_);
    }

    public String getUniqueIdentifierForThisInstall() {
        return settings.getString(PREF_UNIQUE_INSTALL_ID, NEVER_CREATED_UNIQUE_INSTALL_ID);
    }

    public String getDisplayName() {
        return settings.getString(PREF_DISPLAY_NAME, EMPTY_USERNAME);
    }

    public void setDisplayName(String displayName_) {
        saveToEditor(PREF_DISPLAY_NAME, displayName_);

    }

    /**
     * Returns 0 until an index has been saved.
     */
    public int getNumSMSImportedIdx() { return settings.getInt(NUM_SMS_IMPORTED_IDX, 0);}


    public void setNumSMSImportedIdx(int numImportedIdx_) {
        editor.putInt(NUM_SMS_IMPORTED_IDX, numImportedIdx_);
        editor.commit();
    }

    private void saveToEditor(String key_, String value_) {
        editor.putString(key_, value_);
        // commit writes synchronously, so the caller waits until the value is on disk.
        editor.commit();
    }


    /**
     * Never persisted; it reads as empty until setDevicePushToken is called in this process.
     */
    private String devicePushToken = ""; //push channel connection endpoint
    protected String getDevicePushToken() {
        return devicePushToken;
    }
    protected void setDevicePushToken(String arn_) {
        devicePushToken = arn_;
    }


    void savePairingBundleInfoForOutstandingPhoneDupSend(String bundleID_, String code_, String recipientID_) {
        // Each of the three values gets its own commit. The sender ID key that the getter reads is
        // not among the keys written here.
        saveToEditor(PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_BUNDLE_ID, bundleID_);
        saveToEditor(PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_CODE, code_);
        saveToEditor(PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_RECIPIENT_ID, recipientID_);
    }

    BundleIDInfo getPairingBundleInfoForOutstandingPhoneDupSend() {

        // A key that was never saved comes back as null. The returned BundleIDInfo is built
        // regardless, so callers must check its fields rather than the object.
        String bundleID = settings.getString(PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_BUNDLE_ID, null);
        String code = settings.getString(PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_CODE, null);
        String recipientID = settings.getString(PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_RECIPIENT_ID, null);
        String senderID = settings.getString(PAIRING_BUNDLE_FOR_OUTSTANDING_PHONE_DUP_SEND_SENDER_ID, null);

        BundleIDInfo pairBundleInfo = new BundleIDInfo(bundleID, code, recipientID, senderID);
        return pairBundleInfo;
    }

}
