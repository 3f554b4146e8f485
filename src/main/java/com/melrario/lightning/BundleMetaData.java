/*
 * Holds the metadata of one transfer bundle as a Firebase Realtime Database object. Its public
 * fields are written and read as child values, and methods marked @Exclude stay out of the stored
 * data. The full constructor fills in a new bundle with a server-side creation time. It joins the
 * file names into one string unless the transfer is real time. createBreakdownHash and
 * getNumEachMediaType convert per-category counts to and from the breakdown map, and both use the
 * private key constants below.
 */
package com.melrario.lightning;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;

public class BundleMetaData
{
    /**
     * Values stored in matchStatus; the full constructor starts every bundle at
     * MATCH_STATUS_UNMATCHED.
     */
    public static final String MATCH_STATUS_UNMATCHED = "unmatched";
    public static final String MATCH_STATUS_MATCHED = "matched";
    public static final String MATCH_STATUS_CANCELED = "canceled";
    public static final String MATCH_STATUS_DUPLICATE_PAUSED = "duplicatePaused";
    public static final String MATCH_STATUS_DUPLICATE_FINISHED = "duplicateFinished";

    /**
     * Values for senderDeviceType and recvDeviceType; the same strings appear in Device, and the
     * iPhone checks accept both iphone and ipad.
     */
    public static final String DEVICE_TYPE_IPHONE = "iphone";
    public static final String DEVICE_TYPE_IPAD = "ipad";
    public static final String DEVICE_TYPE_COMPUTER = "computer";
    public static final String DEVICE_TYPE_ANDROID = "android";

    /**
     * Keys of the breakdown map, one per media category; both breakdown methods must use the same
     * key for a category or counts will not round-trip.
     */
    private static final String KEY_CONTACTS = "contacts";
    private static final String KEY_PHOTOS = "photos";
    private static final String KEY_VIDEOS = "videos";
    private static final String KEY_APPS = "apps";
    private static final String KEY_AUDIO = "audio";
    private static final String KEY_FILES = "files";
    private static final String KEY_CALL_LOGS = "call_logs";
    private static final String KEY_SMS = "sms";

    public String bundleID;
    public int numFiles;
    public String filenames; //separated by ??
    public String bucket;
    public String senderDeviceName;
    public String senderPushEndpoint;
    public String senderDeviceID;
    public String senderDeviceType = DEVICE_TYPE_ANDROID;
    public String recvDeviceName;
    public String recvPushEndpoint;
    public String recvDeviceID;
    public String recvDeviceType = DEVICE_TYPE_ANDROID;
    /**
     * Kept as a string that defaults to "0", unlike int flags such as isRealTime.
     */
    public String recvMustUseCloud = "0";
    public String matchStatus;
    /**
     * The constructor compares this against 1 exactly, so any other value counts as not real time
     * when deciding whether to store filenames.
     */
    public int isRealTime;
    /**
     * Set to ServerValue.TIMESTAMP on construction, a placeholder that Firebase replaces with the
     * server's time on write, so a bundle read back holds the numeric time instead.
     */
    public Object createdAt;
    public String ssid;
    public String offer;
    public String answer;
    public String startingAtFileNum;
    public String numFilesReceived;
    public String recvAvailableBytesExternal;
    public String recvSupportsDupPause;
    public int isPhoneReplicate;
    public int isUsingCloud;
    public String totalNumBytesReceivedThisDuplicate;
    public int isJustPairing;
    /**
     * Category name to count; createBreakdownHash fills it with long values, and
     * getNumEachMediaType expects each value back as a Long.
     */
    public HashMap<String, Object> breakdown;
    @Exclude
    public String code = null; //not serialized to firebase

    /**
     * Firebase uses this to create instances when reading; every field keeps its default until the
     * stored values are applied.
     */
    public BundleMetaData()
    {
    }

    public BundleMetaData(String bundleID_,
                          int numFiles_,
                          String[] filenames_,
                          String bucket_,
                          String senderDeviceName_,
                          String senderPushEndpoint_,
                          String senderDeviceID_,
                          String recvDeviceName_,
                          String recvPushEndpoint_,
                          String recvDeviceID_,
                          String recvAvailableBytesExternal_,
                          int isRealTime_,
                          String ssid_,
                          String senderDeviceType_,
                          String recvDeviceType_,
                          int isUsingCloud_)
    {
        bundleID = bundleID_;
        numFiles = numFiles_;
        // For a real-time bundle no name list is stored and filenames_ is never read, so it may be
        // null there; otherwise a null array throws in the join.
        if(1== isRealTime_)
        {
            filenames = null;
        }
        else
        {
            filenames = convertStringArrayToOneString(filenames_);
        }
        bucket = bucket_;
        senderDeviceName = senderDeviceName_;
        senderPushEndpoint = senderPushEndpoint_;
        senderDeviceID = senderDeviceID_;
        recvDeviceName = recvDeviceName_;
        recvPushEndpoint = recvPushEndpoint_;
        recvDeviceID = recvDeviceID_;
        recvAvailableBytesExternal = recvAvailableBytesExternal_;
        // Every new bundle starts unmatched, with isJustPairing 0 and recvSupportsDupPause "0",
        // whatever the caller passes.
        matchStatus = MATCH_STATUS_UNMATCHED;
        isRealTime = isRealTime_;
        createdAt = ServerValue.TIMESTAMP;
        ssid = ssid_;
        senderDeviceType = senderDeviceType_;
        recvDeviceType = recvDeviceType_;
        isUsingCloud = isUsingCloud_;
        isJustPairing = 0;
        recvSupportsDupPause = "0";
    }

    @Exclude
    public boolean getIsRecvDeviceAnIphone()
    {
        return DEVICE_TYPE_IPHONE.equals(recvDeviceType) || DEVICE_TYPE_IPAD.equals(recvDeviceType);
    }

    /**
     * Same test as the receiver check, applied to senderDeviceType.
     */
    @Exclude
    public boolean getIsSenderDeviceAnIphone()
    {
        return DEVICE_TYPE_IPHONE.equals(senderDeviceType) || DEVICE_TYPE_IPAD.equals(senderDeviceType);
    }

    /**
     * Puts "??" between entries and none at the ends, e.g. {"a.jpg", "b.png"} gives
     * "a.jpg??b.png", a single name is returned unchanged, and an empty array gives an empty
     * string.
     */
    @Exclude
    public String convertStringArrayToOneString(String[] names_)
    {
        String x = "";
        for(int i = 0; i < names_.length; i++)
        {
            x += names_[i];
            if (i < names_.length - 1) x += "??";
        }
        return x;
    }

    /**
     * Replaces any earlier breakdown with a new map holding all eight categories, each as the
     * boxed long from getNumMedia, so zero counts are stored too.
     */
    @Exclude
    public void createBreakdownHash(BundleNumEachMediaType bundleNumEachMediaType_)
    {
        breakdown = new HashMap<>();
        breakdown.put(KEY_CONTACTS, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.CONTACTS));
        breakdown.put(KEY_PHOTOS, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.PHOTOS));
        breakdown.put(KEY_VIDEOS, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.VIDEOS));
        breakdown.put(KEY_APPS, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.APPS));
        breakdown.put(KEY_AUDIO, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.AUDIO));
        breakdown.put(KEY_FILES, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.FILES));
        breakdown.put(KEY_CALL_LOGS, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.CALL_LOGS));
        breakdown.put(KEY_SMS, bundleNumEachMediaType_.getNumMedia(MelraRioSDK.MEDIA_TYPE.SMS));
    }

    /**
     * Starts from an all-zero result and copies only the keys that are present, so a missing map
     * or key leaves that count at 0.
     */
    @Exclude
    public BundleNumEachMediaType getNumEachMediaType()
    {
        BundleNumEachMediaType bundleNumEachMediaType = new BundleNumEachMediaType();
        try
        {
            if (null != breakdown)
            {
                // (long) unboxes a Long, the type Firebase uses for whole numbers; a value of
                // another type or a null throws, and the catch then returns whatever counts were
                // copied before the failure.
                if (breakdown.containsKey(KEY_CONTACTS)) bundleNumEachMediaType.numContacts = (int) (long) breakdown.get(KEY_CONTACTS);
                if (breakdown.containsKey(KEY_PHOTOS)) bundleNumEachMediaType.numPhotos = (int) (long) breakdown.get(KEY_PHOTOS);
                if (breakdown.containsKey(KEY_VIDEOS)) bundleNumEachMediaType.numVideos = (int) (long) breakdown.get(KEY_VIDEOS);
                if (breakdown.containsKey(KEY_APPS)) bundleNumEachMediaType.numApps = (int) (long) breakdown.get(KEY_APPS);
                if (breakdown.containsKey(KEY_AUDIO)) bundleNumEachMediaType.numAudio = (int) (long) breakdown.get(KEY_AUDIO);
                if (breakdown.containsKey(KEY_FILES)) bundleNumEachMediaType.numFiles = (int) (long) breakdown.get(KEY_FILES);
                if (breakdown.containsKey(KEY_CALL_LOGS)) bundleNumEachMediaType.numCallLogs = (int) (long) breakdown.get(KEY_CALL_LOGS);
                if (breakdown.containsKey(KEY_SMS)) bundleNumEachMediaType.numSMSLogs = (int) (long) breakdown.get(KEY_SMS);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return bundleNumEachMediaType;
    }
}
