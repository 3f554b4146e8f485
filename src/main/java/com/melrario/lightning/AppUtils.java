package com.melrario.lightning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

/**
 * File, network and device helpers for the SDK. These are the app's Utils bodies rewritten on a
 * Context, as the SDK must not reach into com.melrario.android.
 */
class AppUtils {

    private static final String TAG = "AppUtils";

    private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz";
    private static final String NUMERIC = "0123456789";
    private static final String MELRARIO_INTERNAL_TMP_FOLDER = "TMMFOLDER";
    // the longer side of a photo compressed for sending
    private static final int MAX_PHOTO_DIMENSION = 2048;

    private Context context;
    private MelraRioSDK melraRioSDK;
    private Random random = new Random();

    AppUtils(Context context_, MelraRioSDK melraRioSDK_) {
        context = context_;
        melraRioSDK = melraRioSDK_;
    }

    void createMelraRioFolderIfNeeded() {
        getReceiveDirectory(false);
    }

    // ---------------------------------------------------------------- names and codes
    String getRandomAlphaString(int len_) {
        return getRandomString(ALPHA, len_);
    }

    String getRandomNumericString(int len_) {
        return getRandomString(NUMERIC, len_);
    }

    private String getRandomString(String chars_, int len_) {
        StringBuilder sb = new StringBuilder(len_);
        for (int i = 0; i < len_; i++) sb.append(chars_.charAt(random.nextInt(chars_.length())));
        return sb.toString();
    }

    /**
     * Only '/' is treated as a separator; a path without one is its own name, and a null or blank
     * path gives "".
     */
    String getNameFromPath(String path_) {
        if (path_ == null || path_.trim().length() == 0) {
            return "";
        }
        return path_.substring(path_.lastIndexOf('/') + 1);
    }

    /**
     * An APK travels under its app's label; with sendAPKInfo_ only the app's description goes, as
     * a ".app" file. The file's own name is used when the label cannot be read.
     */
    String getFileNameForAPKPath(String path_, boolean sendAPKInfo_) {
        String name = getNameFromPath(path_);
        name = name.substring(0, name.length() - MelraRioSDK.APK_EXTENSION.length());
        try {
            name = loadAPKInfo(path_).applicationInfo.loadLabel(context.getPackageManager()).toString().replace('/', '_');
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name + (sendAPKInfo_ ? MelraRioSDK.APK_INFO_ONLY_EXTENSION : MelraRioSDK.APK_EXTENSION);
    }

    private PackageInfo loadAPKInfo(String path_) {
        PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(path_, 0);
        // the label and icon load only once the archive's own path is set
        pi.applicationInfo.sourceDir = path_;
        pi.applicationInfo.publicSourceDir = path_;
        return pi;
    }

    /**
     * The contact's display name with ".vcf", numbered when nameHash_ already holds it, e.g. a
     * second "Ann.vcf" becomes "Ann 2.vcf". The name is added to nameHash_.
     */
    String makeFilenameForContact(String path_, HashSet<String> nameHash_) {
        String base = "contact";
        Cursor c = null;
        try {
            c = context.getContentResolver().query(MelraRioSDK.CONTACT_RETRIEVE_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                    ContactsContract.Contacts.LOOKUP_KEY + " = ?",
                    new String[]{getLookupKey(path_)}, null);
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                base = c.getString(0).replace('/', '_');
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        String name = base + MelraRioSDK.CONTACT_EXTENSION;
        for (int n = 2; nameHash_.contains(name); n++) {
            name = base + " " + n + MelraRioSDK.CONTACT_EXTENSION;
        }
        nameHash_.add(name);
        return name;
    }

    String markStringAsContact(String lookupKey_) {
        return MelraRioSDK.CONTACT_PATH_IDENTIFIER + lookupKey_;
    }

    private String getLookupKey(String path_) {
        return path_.substring(MelraRioSDK.CONTACT_PATH_IDENTIFIER.length());
    }

    boolean isPathAContact(String path_) {
        return path_ != null && path_.startsWith(MelraRioSDK.CONTACT_PATH_IDENTIFIER);
    }

    boolean isPathAnAPK(String path_) {
        return hasExtension(path_, MelraRioSDK.APK_EXTENSION);
    }

    boolean isPathCallLog(String path_) {
        return hasExtension(path_, MelraRioSDK.CALL_LOG_FILE_EXTENSION);
    }

    boolean isPathSMSLog(String path_) {
        return hasExtension(path_, MelraRioSDK.SMS_EXTENSION);
    }

    /**
     * The photo types decodeFile can compress.
     */
    boolean isImageFile(String path_) {
        return hasExtension(path_, ".jpg") || hasExtension(path_, ".jpeg") || hasExtension(path_, ".png");
    }

    private boolean hasExtension(String path_, String extension_) {
        return path_ != null && path_.toLowerCase(Locale.US).endsWith(extension_);
    }

    // ---------------------------------------------------------------- network and device
    boolean isConnectedWifi() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (info != null
                && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * The bare SSID (without the quotes Android adds), or "" when not on Wi-Fi.
     */
    String getWifiSSID() {
        String s = "";
        try {
            if (isConnectedWifi()) {
                WifiInfo connectionInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                if (connectionInfo != null && connectionInfo.getSSID() != null) {
                    s = connectionInfo.getSSID();
                }
            }
            if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
                s = s.substring(1, s.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    /**
     * This device's address on its Wi-Fi, else its first private (site-local) IPv4 address, else
     * loopback's.
     */
    String getLocalIPAddress() {
        try {
            int ip = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            if (ip != 0) {
                // the int holds the address's bytes lowest first
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
            }
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /**
     * The network (SIM tower) country, else the locale's, upper case; "00" when neither is known.
     */
    String getCountryCode() {
        String failCountry = "00";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode1 = tm.getNetworkCountryIso();
            String countryCode2 = Locale.getDefault().getCountry();
            if (countryCode1 != null && countryCode1.trim().length() != 0) {
                failCountry = countryCode1.toUpperCase(Locale.US).trim();
            } else if (countryCode2 != null && countryCode2.trim().length() != 0) {
                failCountry = countryCode2.toUpperCase(Locale.US).trim();
            }
        } catch (Exception e) {
        }
        return failCountry;
    }

    /**
     * The reply's lines joined without line breaks, or null when reading fails.
     */
    String readInputStreamToString(HttpURLConnection connection_) {
        String result = null;
        StringBuilder sb = new StringBuilder();
        InputStream is = null;
        try {
            is = new BufferedInputStream(connection_.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            result = sb.toString();
        } catch (Exception e) {
            Log.i(TAG, "Error reading InputStream");
        } finally {
            closeQuietly(is);
        }
        return result;
    }

    // ---------------------------------------------------------------- folders and sizes
    /**
     * The external-storage folder received files go to, ending with a separator: MelraRio, or for
     * a phone duplicate the folder of files imported later (MelraRioSDK reads it back).
     */
    String getReceiveDirectory(boolean isForDuplicate_) {
        String name = isForDuplicate_ ? MelraRioSDK.MELRARIO_TMP_PHONE_DUP_DIR : MelraRioSDK.MELRARIO_RECEIVE_DIRECTORY_NAME;
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        folder.mkdirs();
        return folder.getAbsolutePath() + File.separator;
    }

    /**
     * Where a received file named name_ of bundle_ lands. During a phone duplicate (paired, or a
     * bundle marked as one) the files that are imported later (contacts, app descriptions, SMS and
     * call logs) wait in the duplicate folder.
     */
    String getReceivePath(String name_, BundleMetaData bundle_) {
        String name = getNameFromPath(name_);
        boolean forImport = hasExtension(name, MelraRioSDK.CONTACT_EXTENSION) || hasExtension(name, MelraRioSDK.APK_INFO_ONLY_EXTENSION)
                || isPathSMSLog(name) || isPathCallLog(name);
        return getReceiveDirectory(forImport && (melraRioSDK.currentPairingBundle != null || 1 == bundle_.isPhoneReplicate)) + name;
    }

    /**
     * The app's temp folder on external storage (the app empties it at start), without a trailing
     * separator.
     */
    String getMelrarioInternalTmpFolderPathAsString() {
        File folder = new File(Environment.getExternalStorageDirectory(), MELRARIO_INTERNAL_TMP_FOLDER);
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * 0 for a null, blank or missing path.
     */
    long getFileSize(String path_) {
        if (path_ == null || path_.trim().length() == 0) {
            return 0;
        }
        return new File(path_).length();
    }

    /**
     * Free bytes on external storage: -1 when it is not mounted or cannot be read, -2 when the
     * figure comes out zero or negative.
     */
    long getAvailableExternalMemorySize() {
        long availableSpace = -1L;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
                availableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
                if (availableSpace <= 0) {
                    availableSpace = -2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return availableSpace;
    }

    // ---------------------------------------------------------------- files made for sending
    /**
     * Writes the contact at path_ ("contact:" + lookup key) as a vCard in the temp folder and
     * returns its path, or null when the contact cannot be read.
     */
    String makeTempVCFFile(String path_) {
        File f = new File(getMelrarioInternalTmpFolderPathAsString(), getRandomAlphaString(8) + MelraRioSDK.CONTACT_EXTENSION);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, Uri.encode(getLookupKey(path_)));
        try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
             InputStream in = fd.createInputStream();
             OutputStream out = new FileOutputStream(f)) {
            copy(in, out);
            return f.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            f.delete();
            return null;
        }
    }

    /**
     * A ".app" file in the temp folder describing the APK at path_: {appName, publisher}, the
     * publisher being the package name (the importing side looks the app up by it).
     */
    String writeJSONFileForAPKDesc(String path_) throws Exception {
        PackageInfo pi = loadAPKInfo(path_);
        JSONObject json = new JSONObject();
        json.put(MelraRioSDK.JSON_APK_APP_NAME, pi.applicationInfo.loadLabel(context.getPackageManager()).toString());
        json.put(MelraRioSDK.JSON_APK_PUBLISHER, pi.packageName);
        File f = new File(getMelrarioInternalTmpFolderPathAsString(), getFileNameForAPKPath(path_, true));
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        return f.getAbsolutePath();
    }

    String makeCallLogFile() {
        PhoneCallManager phoneCallManager = new PhoneCallManager(melraRioSDK);
        phoneCallManager.loadPhoneLogFromDevice();
        return phoneCallManager.writeJSONToFile();
    }

    String makeSMSFile() {
        return melraRioSDK.smsLogManager.loadSMSAndWriteJSON();
    }

    /**
     * The number of entries in the received call-log file, which are added to the phone's log
     * unless already there.
     */
    int importCallLogFile(String path_) {
        return new PhoneCallManager(melraRioSDK).importCallLogIntoPhoneFromFile(path_);
    }

    /**
     * Returns path_ itself for a photo under PARAMETER_MID_QUALITY KB or one that cannot be
     * decoded. Otherwise the photo is scaled down (halving until its longer side fits), turned
     * upright from its EXIF orientation and compressed into the temp folder as
     * namePrepend_ + its name.
     */
    String decodeFile(String path_, String namePrepend_) {
        if (getFileSize(path_) < melraRioSDK.parameters.PARAMETER_MID_QUALITY * 1024L) {
            return path_;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path_, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_PHOTO_DIMENSION) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bm = BitmapFactory.decodeFile(path_, options);
            if (bm == null) {
                return path_;
            }
            int orientation = new ExifInterface(path_).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.postRotate(degrees);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }
            File f = new File(getMelrarioInternalTmpFolderPathAsString(), namePrepend_ + getNameFromPath(path_));
            try (OutputStream out = new FileOutputStream(f)) {
                bm.compress(hasExtension(path_, ".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        melraRioSDK.parameters.PARAMETER_MID_COMPRESSION, out);
            }
            return f.getAbsolutePath();
        } catch (Throwable t) {
            // out of memory or a bad file: send the original
            t.printStackTrace();
            return path_;
        }
    }

    /**
     * Deletes path_ only when it lies in the temp folder, so an original that was sent as it is
     * never goes.
     */
    void deleteFileInTMMFolder(String path_) {
        if (path_ != null && path_.startsWith(getMelrarioInternalTmpFolderPathAsString() + File.separator)) {
            new File(path_).delete();
        }
    }

    void deleteFileAtStringPath(String path_) {
        if (path_ != null && path_.trim().length() > 0) {
            new File(path_).delete();
        }
    }

    /**
     * Joins the received vCards into one file for a single import, in the receive folder (or the
     * duplicate folder), and returns its path; null when writing fails.
     */
    String combineContactsFiles(ArrayList<String> paths_, boolean isForDuplicate_) {
        File combined = new File(getReceiveDirectory(isForDuplicate_) + MelraRioSDK.COMBINED_CONTACTS_FILE_FOR_IMPORT_NAME);
        try (OutputStream out = new FileOutputStream(combined)) {
            if (paths_ != null) {
                for (String path : paths_) {
                    try (InputStream in = new FileInputStream(path)) {
                        copy(in, out);
                    }
                    out.write('\n');
                }
            }
            return combined.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static void copy(InputStream in_, OutputStream out_) throws IOException {
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in_.read(buffer)) > 0) {
            out_.write(buffer, 0, n);
        }
    }

    static void closeQuietly(java.io.Closeable c_) {
        try {
            if (c_ != null) c_.close();
        } catch (IOException e) {
        }
    }
}
