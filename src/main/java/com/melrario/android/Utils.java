/*
 * Collects the app's helper routines behind one object built from the running MainActivity. They
 * cover Canvas drawing of frames, boxes, fitted text and video bars, and square thumbnails taken
 * from the media store or from APK archives, center-cropped and turned upright by EXIF
 * orientation. They also classify file names by extension and query the device for network, Wi-Fi,
 * country, accounts, installed apps, call log and SMS. Many methods read the Context and
 * MainActivity captured by the constructor and swallow their own exceptions, returning a fallback
 * instead. Some work is passed to a UtilsNoC object built with this one. The screen timeout is
 * saved in a field, so setScreenTimeOutForAPKInstall must run before restoreUserSleepTimer.
 */
package com.melrario.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melrario.lightning.MelraRioSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

//---------------------------------------------------------------
public class Utils {
    public static final String BASE_CLOUD_LINK_URL_STR = "http://photo-share.example/";
    public static final String MELRARIO_FOLDER_NAME = "MelraRio";
    /**
     * Name of the scratch folder under external storage; clearTMMFolder and
     * getPathToTMMFolderAsString both build the same path from it, so changing it moves both.
     */
    public static final String MELRARIO_INTERNAL_TMP_FOLDER = "TMMFOLDER";
    public static final String REPORT_CAUSE_DEBUG = "DEBUG";
    private static final String TAG = "Utils";
    /**
     * Language codes treated as right-to-left by isRTL. Both forms of the Hebrew and Yiddish codes
     * are listed because java.util.Locale can report either the legacy or the current code. The
     * set is wrapped unmodifiable so no caller can change it.
     */
    private static final Set<String> RTL;
    static {
        Set<String> lang = new HashSet<>();
        lang.add("ar");
        lang.add("dv");
        lang.add("fa");
        lang.add("ha");
        lang.add("he");
        lang.add("iw");
        lang.add("ji");
        lang.add("ps");
        lang.add("ur");
        lang.add("yi");
        RTL = Collections.unmodifiableSet(lang);
    }

    /**
     * Kept for system services and intents; the same object is also held as mainActivity below.
     */
    private Context context;
    /**
     * The constructor casts the Context to this type, so building Utils from any other Context
     * throws ClassCastException.
     */
    private MainActivity mainActivity;
    /**
     * Regular typeface loaded once at construction and reused by drawVideoBar for its duration
     * text.
     */
    private Typeface tfReg;
    /**
     * Screen-off timeout in milliseconds that restoreUserSleepTimer writes back. It holds 15000
     * until setScreenTimeOutForAPKInstall reads the real value, so a restore without a prior save
     * writes 15000.
     */
    private int currentUserTimeout = 15000;

    /**
     * Helper that receives the time formatting, byte-size formatting, data-usage reminder and
     * start-of-day calculations.
     */
    private UtilsNoC utilsNoC;

    public Utils(Context context_) {
        context = context_;
        mainActivity=(MainActivity)context;
        tfReg = FontCache.get("fonts/OpenSans-Regular.ttf", mainActivity);

        utilsNoC =new UtilsNoC();
    }

    /**
     * Divides by the density ratio, where 160 dpi is one pixel per dp; for example 300 px on a 480
     * dpi screen gives 300 / 3 = 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Both ends are inclusive: for min 3 and max 5, nextInt(3) yields 0 to 2, and adding 3 gives 3
     * to 5. A fresh Random is made on each call.
     */
    public int rndInt(int min_, int max_) {
        Random rn = new Random();
        return rn.nextInt(max_ - min_ + 1) + min_;
    }
    /**
     * Opens an email chooser holding a feedback template. The body starts with a bracketed prompt,
     * then a separator and the manufacturer, model, OS release and app version name.
     */
    public void launchEMAIL() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String appVersion = "";
        String osVersion = android.os.Build.VERSION.RELEASE;
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        try {
            // If the package lookup fails, the empty catch leaves the version as an empty string
            // and the email is still sent.
            appVersion =
                    context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0)
                            .versionName;
        } catch (Exception e) {
        }

        emailIntent.setType("plain/text");
        emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL, new String[] {"support@photo-share.example"});
        emailIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                mainActivity.getFSString(R.string.FEEDBACK_SUBJECT));
        emailIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                "["
                        + mainActivity.getFSString(R.string.YOUR_FEEDBACK)
                        + "]\r\n\r\n----------\r\nDevice Name: "
                        + manufacturer
                        + " "
                        + model
                        + "\r\nDevice Version: "
                        + osVersion
                        + "\r\nApplication Version: "
                        + appVersion);

        context.startActivity(
                Intent.createChooser(
                        emailIntent, mainActivity.getFSString(R.string.SEND_EMAIL_TO_US)));
    }

    public int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    public int getScreenHeight() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * Looks up the framework's status_bar_height dimension by name; if the identifier is missing,
     * 0 is returned rather than an error.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId =
                context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Builds an 8-character string of uppercase letters A to Z by adding a random offset of 0 to
     * 25 to 'A'.
     */
    public String randomString() {
        int len = 8; // how many characters to generate
        String res = "";
        Random r = new Random();
        for (int i = 0; i < len; i++) {
            char c = (char) (r.nextInt(26) + 'A');
            res += c;
        }
        return res;
    }

    /**
     * 34 symbols: the digits 1 to 9 and the letters A to Z except O, so neither zero nor O can
     * appear.
     */
    private static final String ALPHA_NUM = "123456789ABCDEFGHIJKLMNPQRSTUVWXYZ";

    /**
     * Each of the len characters is drawn uniformly from ALPHA_NUM; a len of 0 gives an empty
     * string.
     */
    public String getRandomAlphaNumericString(int len) {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(ALPHA_NUM.charAt(rnd.nextInt(ALPHA_NUM.length())));
        return sb.toString();
    }

    private static final String ALPHA = "abcdefghijklmnopqrstuvwxyz";

    /**
     * Same approach as the alphanumeric variant, but drawing only lowercase letters.
     */
    public String getRandomAlphaString(int len) {
        Random rnd = new Random();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(ALPHA.charAt(rnd.nextInt(ALPHA.length())));
        return sb.toString();
    }

    /**
     * Turns pixel size into physical inches with the per-axis dpi and tests the diagonal against 6
     * inches. For example 1080 x 1920 px at 420 dpi gives about 2.57 x 4.57 in, a diagonal near
     * 5.24, so false. Any exception also yields false.
     */
    public boolean isTablet(DisplayMetrics dm) {
        try {
            float yInches = dm.heightPixels / dm.ydpi;
            float xInches = dm.widthPixels / dm.xdpi;
            double diagonalInches = Math.sqrt(xInches * xInches + yInches * yInches);
            if (diagonalInches >= 6) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a frame as a stack of one-pixel lines, from the innermost offset frameThickness out to
     * offset 0 at the rectangle's edge. The first pass, at i == frameThickness, uses paintInner;
     * every later pass uses paintOuter.
     */
    public void drawFrame(
            Canvas canvas,
            int x,
            int y,
            int w,
            int h,
            int frameThickness,
            Paint paintOuter,
            Paint paintInner) {
        try {
            Paint paintRed = new Paint();
            paintRed.setColor(0xFFFF0000);
            Paint paintGreen = new Paint();
            paintGreen.setColor(0xFF00FF00);
            Paint paintBlue = new Paint();
            paintBlue.setColor(0xFF0000FF);
            Paint paintWhite = new Paint();
            paintWhite.setColor(0xFFFFFFFF);

            Paint paintChoice = paintInner;

            // Walking i downward means each pass draws one pixel further out. Horizontal lines run
            // between the inset columns and vertical lines span the height, so corners are covered
            // by the vertical passes.
            for (int i = frameThickness; i >= 0; i--) {
                if (i < frameThickness) {
                    paintChoice = paintOuter;
                }

                // The innermost ring is clipped to y + i .. y + h - i so it stays inside the outer
                // rings. Outer rings start at x + frameThickness - 1 horizontally and span the
                // full height vertically.
                if (i == frameThickness) {
                    canvas.drawLine(
                            x + frameThickness,
                            y + i,
                            x + w - frameThickness,
                            y + i,
                            paintChoice);
                    canvas.drawLine(
                            x + frameThickness,
                            y + h - i,
                            x + w - frameThickness,
                            y + h - i,
                            paintChoice);

                    canvas.drawLine(
                            x + i, y + i, x + i, y + h - i + 1, paintChoice); // -- Left Line
                    canvas.drawLine(
                            x + w - i, y + i, x + w - i, y + h - i + 1, paintChoice); // Right Line
                } else {
                    canvas.drawLine(
                            x + frameThickness - 1,
                            y + i,
                            x + w - frameThickness,
                            y + i,
                            paintChoice);
                    canvas.drawLine(
                            x + frameThickness - 1,
                            y + h - i,
                            x + w - frameThickness,
                            y + h - i,
                            paintChoice);

                    canvas.drawLine(x + i, y, x + i, y + h + 1, paintChoice); // -- Left Line
                    canvas.drawLine(x + w - i, y, x + w - i, y + h + 1, paintChoice); // Right Line
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Canvas centres a stroke on its line, so each side is offset by half the stroke width to keep
     * the stroke inside the box. For example frameW 6 gives fw 3, and the left stroke then covers
     * x to x + 6. The paint's stroke width is changed on the caller's Paint object.
     */
    public void drawBox(Canvas canvas, int x, int y, int w, int h, int frameW, Paint p_) {
        try {
            p_.setStrokeWidth(frameW);
            int fw = frameW >> 1;
            canvas.drawLine(x + fw, y, x + fw, y + h, p_); // -- Left Line
            canvas.drawLine(x, y + fw, x + w, y + fw, p_);

            canvas.drawLine(x + w - fw, y, x + w - fw, y + h, p_); // Right Line
            canvas.drawLine(x, y + h - fw, x + w, y + h - fw, p_);
        } catch (Exception e) {
        }
    }

    //---------------------------------------------------------------
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    //---------------------------------------------------------------
    public void launchPlayStore(MainActivity mainActivity_, String packageName_) {
        try {
            mainActivity_.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName_)));
        } catch (android.content.ActivityNotFoundException anfe) {
            mainActivity_.startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                    "http://play.google.com/store/apps/details?id="
                                            + packageName_)));
        } catch (Exception e) {
        }
    }

    //---------------------------------------------------------------
    public void drawTextToFit(Canvas canvas, String str_, Rect area_, Paint paintText_) {
        // The paint is copied first, so shrinking the text size here never changes the caller's
        // paint.
        try {
            Rect bounds = new Rect();
            Paint pt = new Paint(paintText_);
            pt.getTextBounds(str_, 0, str_.length(), bounds);

            float fontSize = pt.getTextSize();
            // Shrinks the font one unit at a time and measures again until the text's width fits
            // the area. Height is not checked.
            while (bounds.width() > area_.width()) {
                fontSize = fontSize - 1;
                pt.setTextSize(fontSize);
                pt.getTextBounds(str_, 0, str_.length(), bounds);
            }

            // Centres horizontally by half the measured width. The baseline goes half the text
            // height below the area's centre, which places the glyphs roughly centred vertically.
            int textX = area_.centerX() - (bounds.width() >> 1);
            int textY = area_.centerY() + (bounds.height() >> 1);
            canvas.drawText(str_, textX, textY, pt);
        } catch (Exception e) {
        }
    }

    // ----------------------
    public String getCountryCode() {
        // Order of choice: the network's country ISO from TelephonyManager, then the default
        // Locale's country, then "00". Both are upper-cased with Locale.US and trimmed, so "us "
        // becomes "US". An exception returns whatever was chosen before it.
        String failCountry = "00";
        try {
            Context context = this.context;
            this.context.getApplicationContext();
            TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String countryCode1 = tm.getNetworkCountryIso();
            if (countryCode1 != null) {
                countryCode1 = countryCode1.toUpperCase(Locale.US).trim();
            }

            String countryCode2 = Locale.getDefault().getCountry();
            if (countryCode2 != null) {
                countryCode2 = countryCode2.toUpperCase(Locale.US).trim();
            }

            if (countryCode1 != null && countryCode1.length() != 0) {
                failCountry = countryCode1;
            } else if (countryCode2 != null && countryCode2.length() != 0) {
                failCountry = countryCode2;
            }
        } catch (Exception e) {
        }

        return failCountry;
    }

    //---------------------------------------------------------------
    public static void recycleBitmapStatic(Bitmap bm_) {
        // Null-safe; any exception from recycle is swallowed. The static form needs no Utils
        // instance.
        if (bm_ != null) {
            try {
                bm_.recycle();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Instance twin of recycleBitmapStatic, with the same null check and swallowed exceptions.
     */
    public void recycleBitmap(Bitmap bm_) {
        if (bm_ != null) {
            try {
                bm_.recycle();
            } catch (Exception e) {
            }
        }
    }

    //---------------------------------------------------------------
    public Bitmap createTinyThumb(
            String path, MelraRioSDK.MEDIA_TYPE mediaType_, int mediaStoreThumbnailKind_) {
        // Finds the media store row whose DATA column equals the path, then asks for a thumbnail
        // of the given kind. For APPS the icon comes from the APK and is returned at once. For
        // photos and videos the result is center-cropped to a square, copied to a mutable
        // ARGB_8888 bitmap and, for photos only, turned upright by EXIF. Any exception returns
        // null.
        Bitmap bitmap = null;
        try {
            Log.d(TAG, "createTinyThumb: '" + path + "'");
            ContentResolver cr = context.getContentResolver();
            if (MelraRioSDK.MEDIA_TYPE.PHOTOS == mediaType_) {
                Cursor ca =
                        cr.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] {MediaStore.MediaColumns._ID},
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[] {path},
                                null);
                // With no matching row, bitmap stays null and the cropping below is skipped.
                if (ca != null && ca.moveToFirst()) {
                    int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
                    ca.close();
                    bitmap =
                            MediaStore.Images.Thumbnails.getThumbnail(
                                    cr, id, mediaStoreThumbnailKind_, null);
                }
                ca.close();
            } else if (MelraRioSDK.MEDIA_TYPE.VIDEOS == mediaType_) {
                Cursor ca =
                        cr.query(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[] {MediaStore.MediaColumns._ID},
                                MediaStore.MediaColumns.DATA + "=?",
                                new String[] {path},
                                null);
                if (ca != null && ca.moveToFirst()) {
                    int id = ca.getInt(ca.getColumnIndex(MediaStore.MediaColumns._ID));
                    ca.close();
                    bitmap =
                            MediaStore.Video.Thumbnails.getThumbnail(
                                    cr, id, mediaStoreThumbnailKind_, null);
                }
                ca.close();
            } else if (MelraRioSDK.MEDIA_TYPE.APPS == mediaType_) {
                bitmap = getBitmapForAPKFromFile(path);
                // getBitmapForAPKFromFile already crops, copies and rotates, so the shared
                // cropping step below is bypassed.
                return bitmap;
            }

            if (bitmap != null) {
                if (bitmap.isRecycled() == false) {

                    // Crops the centred square of side min(width, height). For a 640 x 480
                    // thumbnail, min is 480, the x offset is (640 - 480) / 2 = 80 and the y offset
                    // is 0.
                    int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap immutableBM =
                            Bitmap.createBitmap(
                                    bitmap,
                                    (bitmap.getWidth() - min) / 2,
                                    (bitmap.getHeight() - min) / 2,
                                    min,
                                    min);
                    // The copy gives a mutable bitmap that callers can draw on. The cropped
                    // intermediate is recycled right after, since only the copy is returned.
                    bitmap = immutableBM.copy(Bitmap.Config.ARGB_8888, true);
                    immutableBM.recycle();
                    if (MelraRioSDK.MEDIA_TYPE.PHOTOS == mediaType_) {
                        if (bitmap != null) {
                            bitmap = adjustRotation(bitmap, path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    //---------------------------------------------------------------
    public Bitmap getBitmapForAPKFromFile(String path_) {
        Bitmap bitmap = null;
        try {
            PackageManager pm = mainActivity.getPackageManager();
            // Reads the package info straight from an APK file that need not be installed.
            PackageInfo pi = pm.getPackageArchiveInfo(path_, 0);

            // the secret are these two lines....
            pi.applicationInfo.sourceDir = path_;
            // Pointing both source directories at the archive lets loadIcon and loadLabel read
            // resources from the APK file itself rather than from an installed location.
            pi.applicationInfo.publicSourceDir = path_;

            Drawable APKicon = pi.applicationInfo.loadIcon(pm);
            // Converts the icon to a Bitmap, then uses the same centred-square crop and mutable
            // copy as createTinyThumb. A null conversion leaves the result null.
            Bitmap bitmap2 = drawableToBitmap(APKicon);
            if (bitmap2 != null) {
                int min = Math.min(bitmap2.getWidth(), bitmap2.getHeight());
                Bitmap immutableBM =
                        Bitmap.createBitmap(
                                bitmap2,
                                (bitmap2.getWidth() - min) / 2,
                                (bitmap2.getHeight() - min) / 2,
                                min,
                                min);
                bitmap = immutableBM.copy(Bitmap.Config.ARGB_8888, true);
                if (bitmap != null) {
                    bitmap = adjustRotation(bitmap, path_);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    //---------------------------------------------------------------
    public Bitmap createBM(Drawable drawable_, int reqW, int reqH) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(reqW, reqH, conf);
        Canvas canvas = new Canvas(bmp);

        int centerX = (reqW >> 1);
        int centerY = (reqH >> 1);

        Paint paintGrayBackground = new Paint();
        paintGrayBackground.setColor(0xFF999999);
        canvas.drawRect(
                centerX - (reqW >> 1),
                centerY - (reqH >> 1),
                centerX + (reqW >> 1),
                centerY + (reqH >> 1),
                paintGrayBackground);
        canvas.drawBitmap(
                mainActivity.appG.bmVideoIcon,
                (reqW >> 1) - (mainActivity.appG.bmVideoIcon.getWidth() >> 1),
                (reqH >> 1) - (mainActivity.appG.bmVideoIcon.getHeight() >> 1),
                null);

        drawable_.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable_.draw(canvas);

        return bmp;
    }

    //---------------------------------------------------------------
    private static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns null only when an exception is caught; otherwise the result is always non-null.
        try {
            Log.d(TAG, "drawableToBitmap");
            Bitmap bitmap = null;

            // A BitmapDrawable's own bitmap is returned directly, with nothing new drawn; other
            // drawables are rendered into a fresh ARGB_8888 bitmap.
            if (drawable instanceof BitmapDrawable) {
                Log.d(TAG, "drawableToBitmap: instanceof BitmapDrawable");
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                if (bitmapDrawable.getBitmap() != null) {
                    return bitmapDrawable.getBitmap();
                }
            }

            // Drawables with no intrinsic size, such as plain colour drawables, report -1. They
            // are drawn into a 1 x 1 bitmap so createBitmap never gets a zero or negative size.
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap
                // will be created of 1x1 pixel
            } else {
                bitmap =
                        Bitmap.createBitmap(
                                drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //---------------------------------------------------------------
    public Bitmap adjustRotation(Bitmap bit, String path_) {
        // Only the 90, 180 and 270 degree EXIF orientations cause a rotation. Any other value, a
        // missing tag, or an IOException while reading the file returns the input bitmap
        // unchanged.
        Bitmap retBitmap = bit;
        try {
            ExifInterface exif = new ExifInterface(path_);
            String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            if (orientation != null && !orientation.equals(ExifInterface.ORIENTATION_NORMAL)) {
                // The EXIF attribute comes back as a string, so each integer orientation constant
                // is turned into text with + "" before comparing.
                if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_90 + "")) {
                    retBitmap = rotateBimap(bit, 90);
                } else if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_180 + "")) {
                    retBitmap = rotateBimap(bit, 180);
                } else if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_270 + "")) {
                    retBitmap = rotateBimap(bit, 270);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retBitmap;
    }

    //---------------------------------------------------------------
    private Bitmap rotateBimap(Bitmap abitmap, float angle) {
        // Rotates about the origin; Bitmap.createBitmap with a matrix works out the new bounds, so
        // width and height swap for 90 and 270. The last argument turns on bilinear filtering.
        Matrix mt = new Matrix();
        mt.postRotate(angle);
        return Bitmap.createBitmap(
                abitmap, 0, 0, abitmap.getWidth(), abitmap.getHeight(), mt, true);
    }

    //---------------------------------------------------------------
    public Bitmap makeTransparentBorderAroundThumb(
            Bitmap squareThumbAtFullViewWidth, int reqWidth, float frameThicknessPercent) {
        // The padding factor is 0.0, so paddingEachSide is always 0 and the border is the frame
        // alone.
        int paddingEachSide = (int) (reqWidth * 0.0f);
        // For reqWidth 200 and frameThicknessPercent 0.05, frameW is 10, left and top are 10, newW
        // is 180, and the picture fills the rect (10, 10, 190, 190).
        int frameW = (int) ((reqWidth - (paddingEachSide * 2)) * frameThicknessPercent);

        int left = paddingEachSide + frameW;
        int top = paddingEachSide + frameW;
        int newW = reqWidth - (frameW * 2) - (paddingEachSide * 2);
        Rect areaPic = new Rect(left, top, left + newW, top + newW);

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // A new ARGB_8888 bitmap starts fully transparent, so everything outside areaPic stays
        // transparent. A null thumbnail yields an entirely transparent square.
        Bitmap bmWithTransparentBorder = Bitmap.createBitmap(reqWidth, reqWidth, conf);
        Canvas canvas = new Canvas(bmWithTransparentBorder);
        if (squareThumbAtFullViewWidth != null) {
            // The whole source is scaled into areaPic, so a thumbnail of any size is stretched or
            // shrunk to fit the inner square.
            canvas.drawBitmap(
                    squareThumbAtFullViewWidth,
                    new Rect(
                            0,
                            0,
                            squareThumbAtFullViewWidth.getWidth(),
                            squareThumbAtFullViewWidth.getHeight()),
                    areaPic,
                    null);
        }
        return bmWithTransparentBorder;
    }

    // ---------------------------------------------------------------
    public void clearTMMFolder() {
        // Deletes only the entries directly inside the scratch folder; a subfolder that still has
        // contents fails to delete and stays. Every exception is swallowed.
        try {
            String extr = Environment.getExternalStorageDirectory().toString();
            File tmpFolder = new File(extr + File.separator + MELRARIO_INTERNAL_TMP_FOLDER);
            if (tmpFolder.exists()) {
                for (File file : tmpFolder.listFiles()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Changes both the JVM default Locale, which isRTL reads, and the base context's resource
     * configuration. Strings already shown stay as they are until
     * refreshStringsAfterLanguageSwitch recreates the activity.
     */
    public void setLocale(String languageToLoad) {
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        mainActivity
                .getBaseContext()
                .getResources()
                .updateConfiguration(
                        config,
                        mainActivity.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Restarts the activity with its own launching intent so layouts and strings are rebuilt under
     * the locale set by setLocale. Call it after setLocale.
     */
    public void refreshStringsAfterLanguageSwitch() {
        try {
            Intent intent = mainActivity.getIntent();
            mainActivity.finish();
            mainActivity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Judges direction by the language part of the default Locale only; the country is ignored, so
     * ar_EG and ar both count as RTL.
     */
    public boolean isRTL() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return false;
        }

        return RTL.contains(locale.getLanguage());
    }

    /**
     * Day-level resolution for both the minimum unit and the switch to absolute dates, so times
     * within a day are not shown in minutes or hours. A null date throws.
     */
    public String getRelativeDateName(Date date_) {
        String str =
                (String)
                        DateUtils.getRelativeDateTimeString(
                                mainActivity,
                                date_.getTime(),
                                DateUtils.DAY_IN_MILLIS, // minResolution
                                DateUtils.DAY_IN_MILLIS, // transitionResolution
                                0);
        return str;
    }

    //---------------------------------------------------------------
    public void shareInvite(String inviteNodeID_, int numFiles_) {
        // Shares an invite link built from inviteNodeID_ through the system chooser.
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    mainActivity.getFSString(R.string.app_name));
            String urlStr =
                    "https://photo-share.example/ONELINK_APP_ID?pid=Ref&i="
                            + inviteNodeID_;
            String msgBody =
                    mainActivity.getFSString(R.string.INSTALL_PLEASE)
                            + " "
                            + urlStr;
            // With no files, the message is the install prompt followed by the link. With one file
            // or more, a singular or plural template is used, its "999" placeholder is replaced by
            // the count, and the link goes on its own line. For 3 files the plural template gets
            // "3".
            if (numFiles_ > 0) {
                msgBody = mainActivity.getFSString(R.string.INVITE_ONE_FILE_MESSAGE_2);
                if (numFiles_ > 1) {
                    msgBody = mainActivity.getFSString(R.string.INVITE_MANY_FILES_MESSAGE_2);
                }
                msgBody = msgBody.replace("999", "" + numFiles_);
                msgBody = msgBody + "\n " + urlStr;
            }
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
            context.startActivity(
                    Intent.createChooser(
                            sendIntent, mainActivity.getFSString(R.string.INVITE)));
        } catch (Exception e) {
        }
    }

    //---------------------------------------------------------------
    public String guessUsernameFromDevice() {
        // Takes the part before '@' of the first Google account's name, or the device model when
        // there are no accounts, the first is blank or null, or reading accounts throws
        // SecurityException.
        String s = "";
        Account[] accounts = null;
        try {
            accounts = AccountManager.get(mainActivity).getAccountsByType("com.google");
        } catch (SecurityException e) {

        }
        if (accounts != null && accounts.length != 0) {
            if (accounts[0] == null || accounts[0].name.trim().length() == 0) {
                s = android.os.Build.MODEL;
            } else {
                s = accounts[0].name;
                int idx = s.indexOf('@');
                // idx > 0 means a name that starts with '@', or has none, is kept whole rather
                // than cut to an empty string.
                if (idx > 0) {
                    s = s.substring(0, idx);
                }
            }
        } else {
            s = android.os.Build.MODEL;
        }
        return s;
    }

    //---------------------------------------------------------------
    public String getTodayAsYYYYMMDD() {
        // Locale.US keeps the digits ASCII whatever the user's locale; the date uses the default
        // time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return fmt.format(new Date());
    }

    //---------------------------------------------------------------
    public String getDurationOfVideo(String path_) {
        // Reads the duration metadata in milliseconds and formats it with makeTimeStringForMillis.
        // Missing metadata counts as 0, and any failure returns "0:0". The retriever is released
        // in finally on every path once it exists.
        String timeStr = "0:0";
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path_);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time == null) {
                time = "0";
            }
            timeStr = makeTimeStringForMillis(Long.parseLong(time));
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return timeStr;
    }

    //---------------------------------------------------------------
    public String makeTimeStringForMillis(long timeInMillis_) {
        // Only delegates; the formatting rules live in the helper.
        return utilsNoC.makeTimeStringForMillis(timeInMillis_);
    }

    //---------------------------------------------------------------
    public void drawVideoBar(
            Canvas canvas, Rect areaVideoBar_, String timeStr_, Bitmap videoIcon_) {
        // Draws a translucent bar filling areaVideoBar_, with the icon at its left edge,
        // vertically centred, and the time text after a gap.
        try {
            Paint paintBarBackground = new Paint();
            paintBarBackground.setColor(
                    mainActivity.getResources().getColor(R.color.color_video_thumb_bar));
            // Alpha 170 of 255 lets the picture under the bar show through.
            paintBarBackground.setAlpha(170);
            canvas.drawRect(areaVideoBar_, paintBarBackground);
            canvas.drawBitmap(
                    videoIcon_,
                    areaVideoBar_.left,
                    areaVideoBar_.centerY() - (videoIcon_.getHeight() >> 1),
                    null);

            Rect bounds = new Rect();
            // Text size is half the bar height; a 40 px bar gives 20 px text. The gap is 30% of
            // the icon width, so a 30 px icon gives a 9 px gap.
            int textH = (int) (areaVideoBar_.height() * 0.5f);
            Paint paintText = new Paint();
            paintText.setTypeface(tfReg);
            paintText.setColor(Color.WHITE);
            paintText.setTextSize(textH);

            paintText.getTextBounds(timeStr_, 0, timeStr_.length(), bounds);

            int textY = areaVideoBar_.centerY() + (bounds.height() >> 1);
            int gap = (int) (videoIcon_.getWidth() * 0.3f);
            canvas.drawText(
                    timeStr_,
                    areaVideoBar_.left + videoIcon_.getWidth() + gap,
                    textY,
                    paintText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------
    public void showAlertMessage(String msg_) {
        // Builds and shows the dialog on the calling thread, so call it from the UI thread; an
        // exception from a background thread is caught and only printed. The OK button just closes
        // the dialog.
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
            alert.setMessage(msg_);

            alert.setPositiveButton(
                    mainActivity.getFSString(R.string.OK),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    });

            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------
    public void showAlertMessage(final String title_, final String msg_) {
        try {
            // Posts to the UI thread, so it can be called from any thread. The dialog can't be
            // cancelled with back or an outside touch, and the title is set only when it isn't
            // null.
            mainActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
                            if (title_ != null) {
                                alert.setTitle(title_);
                            }
                            alert.setMessage(msg_);
                            alert.setCancelable(false);

                            alert.setPositiveButton(
                                    mainActivity.getFSString(R.string.OK),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int whichButton) {}
                                    });
                            alert.show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------
    public void showToastMessage(final String msg_) {
        // Posted to the UI thread so background work can show a toast; the display is always
        // Toast.LENGTH_LONG.
        mainActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(mainActivity, msg_, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    //--------------------
    public void showToastMessage(final String msg_, final boolean lengthLong_) {
        // Same as the one-argument form, but the caller chooses LENGTH_LONG or LENGTH_SHORT.
        mainActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (lengthLong_) {
                                Toast.makeText(mainActivity, msg_, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(mainActivity, msg_, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    //---------------------------------------------------------------
    public long getDateModifiedFromFile(String path_) {
        // A null or blank path reports the current time.
        long date = 0;
        if (path_ == null || path_.trim().length() == 0) {
            date = System.currentTimeMillis();
        } else {
            try {
                // The name is tried first as a file in the app's private files directory.
                // getFileStreamPath throws for names holding a path separator, and the catch then
                // treats the string as a full path. A file that doesn't exist gives a lastModified
                // of 0.
                File fff = mainActivity.getFileStreamPath(path_);
                date = fff.lastModified();
            } catch (Exception e) {
                try {
                    File ff = new File(path_);
                    date = ff.lastModified();
                } catch (Exception e2) {
                }
            }
        }
        return date;
    }

    //---------------------------------------------------------------
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm =
                (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active; callers must check.
        return cm.getActiveNetworkInfo();
    }

    //---------------------------------------------------------------
    public boolean isConnectedWifi() {
        NetworkInfo info = getNetworkInfo();
        // True only for a connected active network of Wi-Fi type; mobile data, ethernet or no
        // network give false.
        return (info != null
                && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    //---------------------------------------------------------------
    public String getWifiSSID() {
        String s = "";
        try {
            ConnectivityManager connManager =
                    (ConnectivityManager)
                            mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo =
                    connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // The SSID is read only while the Wi-Fi network reports connected; otherwise the
            // result is the empty string.
            if (networkInfo.isConnected()) {
                final WifiManager wifiManager =
                        (WifiManager)
                                mainActivity
                                        .getApplicationContext()
                                        .getSystemService(Context.WIFI_SERVICE);
                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null && connectionInfo.getSSID().length() > 0) {
                    s = connectionInfo.getSSID();
                }
            }

            // Android reports SSIDs that decode as text wrapped in double quotes; they are
            // stripped, so "\"HomeNet\"" becomes HomeNet. An SSID without quotes is returned as
            // given.
            if (s.startsWith("\"") && s.endsWith("\"")) {
                s = s.substring(1, s.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            s = "";
        }
        return s;
    }

    //---------------------------------------------------------------
    public String getPathFromUri(Uri uri) {
        String s = null;
        try {
            if (uri.toString().startsWith("file://")) {
                s = uri.getPath();
            } else {
                String[] projection = {MediaStore.Images.Media.DATA};

                Cursor cursor = mainActivity.managedQuery(uri, projection, null, null, null);
                mainActivity.startManagingCursor(cursor);
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                s = cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    //---------------------------------------------------------------
    public String convertBytesToReadableString(long numBytes_) {
        // Always asks the helper for two decimals.
        final int numDecimals = 2;
        return utilsNoC.convertBytesToReadableString(numBytes_, numDecimals);
    }

    //---------------------------------------------------------------
    public String convertBytesToReadableStringMB(long numBytes_) {
        // Divides by 1024 twice and keeps two decimals; for example 1572864 bytes is 1.50 MB.
        // Locale.ENGLISH makes the decimal separator a dot whatever the user's locale.
        double sizeMB = (numBytes_ / 1024.0 / 1024.0);
        String str = String.format(Locale.ENGLISH, "%.2f", sizeMB);
        return str + " MB";
    }

    //---------------------------------------------------------------
    public Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating pixels, so the sample size
        // can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // RGB_565 uses two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // The height ratio is tried first. If the width at that sample size is still too wide, the
        // width ratio replaces it rather than being combined. For 3000 x 4000 into 1000 x 1000 the
        // height gives 4, the width becomes 750 and 4 is kept. For 4000 x 1000 into 800 x 800 the
        // height keeps 1 and the width gives 5.
        if (height > reqHeight) {

            inSampleSize = Math.round((float) height / (float) reqHeight);
        }
        int expectedWidth = width / inSampleSize;

        if (expectedWidth > reqWidth) {

            inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        options.inSampleSize = inSampleSize;

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(path, options);
    }

    //---------------------------------------------------------------
    public String getExtension(String fn_) {
        // Returns the text from the last dot to the end, dot included and upper-cased, so
        // "a.tar.gz" gives ".GZ". It returns null when there is no dot or the name ends with one,
        // so "photo." gives null.
        String ext = null;

        int lastDotIdx = fn_.lastIndexOf('.');
        if (lastDotIdx >= 0) {
            if (!fn_.endsWith(".")) {
                ext = fn_.substring(lastDotIdx);
                ext = ext.toUpperCase(Locale.US);
            }
        }
        return ext;
    }

    //---------------------------------------------------------------
    public void showUserAudio(String path_) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(path_);
            intent.setDataAndType(Uri.fromFile(file), "audio/*");
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------
    public void launchIntentForFile(String path_) {
        // The extension is taken from the lower-cased file name and its leading dot removed. The
        // MIME type comes from the platform extension map, which can give null for unknown types.
        // No extension at all, or no app to handle the intent, shows the can't-view toast.
        try {
            File ff = new File(path_);
            String fn = ff.getName().toLowerCase().trim();
            String extension = mainActivity.utils.getExtension(fn);
            if (extension == null) {
                Toast.makeText(
                                mainActivity,
                                mainActivity.getFSString(R.string.UNABLE_TO_VIEW_FILE),
                                Toast.LENGTH_LONG)
                        .show();
            } else {
                if (extension.startsWith(".")) {
                    extension = extension.substring(1);
                }

                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                String mimeType = myMime.getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
                newIntent.setDataAndType(Uri.fromFile(ff), mimeType);
                // FLAG_ACTIVITY_NEW_TASK makes the viewer start as a separate task.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mainActivity.startActivity(newIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                                    mainActivity,
                                    mainActivity.getFSString(R.string.UNABLE_TO_VIEW_FILE),
                                    Toast.LENGTH_LONG)
                            .show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------
    public String getNameFromPath(String path_) {
        // Returns the text after the last '/', the whole input when it has no slash, or "" for
        // null or blank input. A trailing slash gives "".
        String s = path_;
        try {
            if (path_ == null || path_.trim().length() == 0) {
                s = "";
            } else {
                int lastSlashIdx = path_.lastIndexOf('/');
                if (lastSlashIdx >= 0) {
                    s = path_.substring(lastSlashIdx + 1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                s = "";
            } catch (Exception e2) {
            }
        }
        return s;
    }

    //---------------------------------------------------------------
    public AppsListItem makeAppsListItemFromPath(String path_, boolean selectable_) {
        AppsListItem appsListItem = null;
        try {
            if (path_ != null && path_.trim().length() != 0) {
                String path = path_.trim();
                if (path.toLowerCase().endsWith(".apk")) {
                    PackageManager pm = mainActivity.getPackageManager();
                    File ff = new File(path_);
                    // A missing APK file leaves the result null. For an existing one, the label,
                    // package name, icon and file size come from the archive, with the same
                    // source-directory override used for icons.
                    if (ff.exists()) {
                        appsListItem = new AppsListItem();

                        PackageInfo pi = pm.getPackageArchiveInfo(path_, 0);
                        // the secret are these two lines....
                        pi.applicationInfo.sourceDir = path_;
                        pi.applicationInfo.publicSourceDir = path_;

                        appsListItem.appName = pi.applicationInfo.loadLabel(pm).toString();
                        appsListItem.publisherName = pi.packageName;
                        appsListItem.appPath = path_;
                        appsListItem.icon = pi.applicationInfo.loadIcon(pm);
                        appsListItem.sizeBytes = ff.length();
                        appsListItem.needsInstall = true;
                        appsListItem.packageName = pi.packageName;
                        appsListItem.regularTransferMode = selectable_;
                    }
                } else if (path.toLowerCase().endsWith(".app")) {
                    FileInputStream fis = null;
                    String appName = "";
                    String publisher = "";
                    try {
                        File f = new File(path);
                        if (f.exists()) {
                            Log.e(TAG, "PATH EXISTS: '" + path + "'");
                            byte[] buffer = fullyReadFileToBytes(f);
                            String bufferStr = new String(buffer);
                            Log.d(TAG, bufferStr);
                            // The .app file is read as JSON with string fields appName and
                            // publisher. A missing file or bad JSON leaves both empty, yet an item
                            // is still built below.
                            JSONObject jsonObject = new JSONObject(bufferStr);
                            appName = jsonObject.getString("appName");
                            publisher = jsonObject.getString("publisher");
                        } else {
                            Log.e(TAG, "PATH DOESN'T EXIST: '" + path + "'");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                        } catch (IOException ee) {
                            ee.printStackTrace();
                        }
                    }

                    appsListItem = new AppsListItem();
                    appsListItem.appName = appName;
                    appsListItem.publisherName = publisher;
                    appsListItem.appPath = path_;
                    appsListItem.icon = null;
                    appsListItem.sizeBytes = 0;
                    appsListItem.needsInstall = true;
                    // For .app entries the publisher string also serves as the package name, and
                    // size and icon stay 0 and null.
                    appsListItem.packageName = publisher;
                    appsListItem.regularTransferMode = selectable_;
                    // An empty appName marks the item as not in the store and shows "---" as its
                    // name.
                    if (appName.length() == 0) {
                        appsListItem.inAppStore = false;
                        appsListItem.appName = "---";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            appsListItem = null;
        }
        return appsListItem;
    }

    //----------------------
    byte[] fullyReadFileToBytes(File f) throws IOException {
        // Reads the whole file into one array sized by f.length(), cast to int.
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        try {
            int read = fis.read(bytes, 0, size);
            // A short first read is finished in a loop. Each chunk goes into tmpBuff and is copied
            // to offset size - remain; for size 10 and a first read of 6, the next chunk lands at
            // offset 6. The stream is closed in finally and IOException is rethrown.
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }

    //---------------------------------------------------------------
    public boolean isVideo(String fn_) {
        // Matches by extension through isExtensionInGroup; ".SRT" is in this list too.
        String videoExtensions[] =
                new String[] {
                    ".3G2", ".3GP", ".ASF", ".AVI", ".FLV", ".M4V", ".MOV", ".MP4",
                    ".MPG", ".RM", ".SRT", ".SWF", ".VOB", ".WMV"
                };
        return (isExtensionInGroup(fn_, videoExtensions));
    }

    //---------------------------------------------------------------
    public boolean isAudio(String fn_) {
        // ".OGG" is in both this list and the excluded list, so an .ogg file is audio and excluded
        // at once.
        String audioExtensions[] =
                new String[] {
                    ".AIF", ".IFF", ".M3U", ".M4A", ".MID", ".MP3", ".MPA", ".WAV", ".WMA", ".OGG"
                };
        return (isExtensionInGroup(fn_, audioExtensions));
    }

    //---------------------------------------------------------------
    public boolean isPhoto(String fn_) {
        String photoExtensions[] =
                new String[] {
                    ".BMP", ".DDS", ".GIF", ".JPG", ".PNG", ".PSD", ".PSPIMAGE", ".TGA", ".THM",
                    ".TIF", ".TIFF", ".YUV"
                };
        return (isExtensionInGroup(fn_, photoExtensions));
    }

    //---------------------------------------------------------------
    public boolean isExcludedFile(String fn_) {
        // Extensions for files to leave out. A null or dotless name is never excluded, because
        // getExtension returns null for it.
        String list[] =
                new String[] {
                    ".DB", ".BIN", ".JS", ".CSS", ".HTML", ".LOG", ".XML", ".TMP", ".M", ".DAT",
                    ".OGG", ".VCF", ".BAK"
                };
        return (isExtensionInGroup(fn_, list));
    }

    //---------------------------------------------------------------
    private boolean isExtensionInGroup(String fn_, String extensions_[]) {
        // Both sides are lower-cased and compared with endsWith against the extension, dot
        // included. For "clip.mp4", getExtension gives ".MP4", then ".mp4", which matches ".MP4".
        // Null from getExtension gives false.
        boolean isThisFiletypeContained = false;
        String ext = getExtension(fn_);
        if (ext != null) {
            for (int i = 0; i < extensions_.length; i++) {
                if (ext.toLowerCase().endsWith(extensions_[i].toLowerCase())) {
                    isThisFiletypeContained = true;
                    break;
                }
            }
        }
        return isThisFiletypeContained;
    }

    //---------------------------------------------------------------
    public void deleteFile(File ff_) {
        // Tries three deletions in turn, stopping as soon as the file no longer exists: the File
        // as given, its canonical form with links and relative parts resolved, then a file of the
        // same name in the app's private files directory.
        try {
            ff_.delete();
            if (ff_.exists()) {
                ff_.getCanonicalFile().delete();
                if (ff_.exists()) {
                    mainActivity.getApplicationContext().deleteFile(ff_.getName());
                }
            }
        } catch (IOException e) {
                e.printStackTrace();
        }
    }

    public void getCallDetails() {
    }

    //---------------------------------------------------------------
    public static void insertPlaceholderCall(ContentResolver contentResolver, String number) {
        // Adds one outgoing call-log row for the number: zero duration, the current time, marked
        // new, with fixed cached name fields. Writing the call log needs the matching runtime
        // permission.
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "Jordan");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
        Log.d(TAG, "Inserting call log placeholder for " + number);
        contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
    }

    //---------------------------------------------------------------
    public void readSMS() {

        // Logs every column of every row in the SMS inbox.
        Cursor cursor = mainActivity.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, null);
        Log.d(TAG, "----- readSMS -----");
        // moveToFirst is false for an empty inbox, so the loop body never runs on a row that
        // doesn't exist.
        if (cursor.moveToFirst()) { // must check the result to prevent exception
            do {
                String msgData = "";
                for(int idx=0;idx<cursor.getColumnCount();idx++)
                {
                    msgData += " " + cursor.getColumnName(idx) + ":" + cursor.getString(idx);
                }
                Log.d(TAG, "msgData: " + msgData);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    //---------------------------------------------------------------
    public void writeTestSMS() {
        // Inserts one fixed message row into the SMS inbox provider.
        ContentValues values = new ContentValues();
        values.put("address", "123456789");
        values.put("body", "foo bar");
        mainActivity.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);

    }

    //---------------------------------------------------------------
    public boolean saveSms(String phoneNumber, String message, String readState, String time, String folderName) {
        // Writes one message row and returns false if any exception is thrown, true otherwise.
        try {
            ContentValues values = new ContentValues();
            values.put("address", phoneNumber);
            values.put("body", message);
            values.put("read", readState); //"0" for have not read sms and "1" for have read sms
            values.put("date", time);

            // From KitKat on, the Telephony constants pick the table. Only "inbox" goes to Inbox,
            // and every other folder name, or null, is written to Sent. Older versions build the
            // content URI from folderName itself.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){

                Uri uri = Telephony.Sms.Sent.CONTENT_URI;
                if(folderName.equals("inbox")){
                    uri = Telephony.Sms.Inbox.CONTENT_URI;
                }
                mainActivity.getContentResolver().insert(uri, values);
            }
            else {
                mainActivity.getContentResolver().insert(Uri.parse("content://sms/" + folderName), values);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    //---------------------------------------------------------------
    public int getCountOfCallLogEntriesFromDevice() {
        // Counts all call-log rows. Any failure, such as a missing permission, gives 0, and the
        // cursor is closed in finally on every path.
        int count = 0;
        Cursor managedCursor = null;
        try {
            managedCursor =
                    mainActivity
                            .getContentResolver()
                            .query(CallLog.Calls.CONTENT_URI, null, null, null, null);
            count = managedCursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            count = 0;
        } finally {
            if (managedCursor != null) {
                managedCursor.close();
            }
        }
        return count;
    }

    /**
     * Resolves one theme colour attribute; 0, fully transparent black, is both the default passed
     * to getColor and the value after a NotFoundException. The TypedArray is recycled after use.
     */
    public int fetchColorFromTheme(int attrColor_) {
        int color;
        try {
            TypedValue typedValue = new TypedValue();
            TypedArray a = mainActivity.obtainStyledAttributes(typedValue.data, new int[] { attrColor_ });
            color = a.getColor(0, 0);
            a.recycle();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            color = 0x00000000;
        }

        return color;
    }

    /**
     * Picks the localized template for the media type and puts the count in place of "999". Call
     * logs and SMS use a separate singular template when the count is 1 or less; any enum value
     * not listed leaves an empty string. For SMS with 5, SMS_NUM gets "5".
     */
    public String createCategoryNameForUI(MelraRioSDK.MEDIA_TYPE mediaCat_, long numMedia_) {
        String str = "";
        switch (mediaCat_) {
            case CONTACTS:
                str = mainActivity.getFSString(R.string.CONTACTS_NUM);
                break;
            case PHOTOS:
                str = mainActivity.getFSString(R.string.PHOTOS_NUM);
                break;
            case VIDEOS:
                str = mainActivity.getFSString(R.string.VIDEOS_NUM);
                break;
            case APPS:
                str = mainActivity.getFSString(R.string.APPS_NUM);
                break;
            case AUDIO:
                str = mainActivity.getFSString(R.string.AUDIO_NUM);
                break;
            case FILES:
                str = mainActivity.getFSString(R.string.FILES_NUM);
                break;
            case CALL_LOGS:
                if (numMedia_ <= 1) {
                    str = mainActivity.getFSString(R.string.CALL_LOG_C);
                } else {
                    str = mainActivity.getFSString(R.string.CALL_LOGS_NUM);
                }
                break;
            case SMS:
                if (numMedia_ <= 1) {
                    str = mainActivity.getFSString(R.string.SMS_C);
                } else {
                    str = mainActivity.getFSString(R.string.SMS_NUM);
                }
                break;
        }
        return str.replace("999", "" + numMedia_);
    }

    //---------------------------------------------------------------
    private String getPathToTMMFolderAsString() {
        // Same location that clearTMMFolder empties.
        String extr = Environment.getExternalStorageDirectory().toString();
        return extr + File.separator + MELRARIO_INTERNAL_TMP_FOLDER;
    }

    //---------------------------------------------------------------
    private void launchContactsImport(String pathToCombinedContactsFile_) {
        // The path is stored on the activity before the import starts, so the result handler for
        // CONTACTS_INSTALL_INTENT can find the file.
        try {
            mainActivity.pathToCombinedContactsFile = pathToCombinedContactsFile_;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(
                    Uri.fromFile(new File(pathToCombinedContactsFile_)), "text/x-vcard");
            mainActivity.startActivityForResult(intent, MainActivity.CONTACTS_INSTALL_INTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null path is posted to the UI thread to start the import. A null path calls the import
     * screen's error callback directly on the calling thread, if that screen exists.
     */
    private void launchContactsImportFromFile(final String pathToCombinedContactsFile_) {
        if (pathToCombinedContactsFile_ != null) {
            mainActivity.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.utils.launchContactsImport(pathToCombinedContactsFile_);
                        }
                    });
        } else {
            if (mainActivity.viewManager.screenImportContacts != null) {
                mainActivity.viewManager.screenImportContacts.onLaunchContactImportError();
            }
        }
    }

    //---------------------------------------------------------------
    public void launchContactImportInBackground(
            final ArrayList<String> justReceivedContactsList_,
            final boolean isForDuplicate_) {
        // Runs on AsyncTask's shared background executor, so combining contact files never blocks
        // the UI thread.
        AsyncTask.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String pathToCombinedContactsFile = null;
                            // Duplicate mode uses the freshly received list when it isn't empty;
                            // otherwise it reuses an existing combined file for duplicate import.
                            // If there is neither, the path stays null and the error path runs.
                            // Normal mode always combines the given list.
                            if (isForDuplicate_) {
                                if (justReceivedContactsList_ != null
                                        && justReceivedContactsList_.size() != 0) {
                                    pathToCombinedContactsFile =
                                            mainActivity.melraRioSDK
                                                    .combineReceivedContactsAndReturnPath(
                                                            justReceivedContactsList_,
                                                            isForDuplicate_);
                                } else if (mainActivity.melraRioSDK
                                        .getDoesCombineContactsFileForDuplicateImportExist()) {
                                    pathToCombinedContactsFile =
                                            mainActivity.melraRioSDK
                                                    .getPathToExistingCombinedContactsFile(true);
                                    Log.e(
                                            TAG,
                                            "Starting and found combined file: "
                                                    + pathToCombinedContactsFile);
                                }
                            } else {
                                pathToCombinedContactsFile =
                                        mainActivity.melraRioSDK
                                                .combineReceivedContactsAndReturnPath(
                                                        justReceivedContactsList_, isForDuplicate_);
                            }
                            launchContactsImportFromFile(pathToCombinedContactsFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Lists installed apps with label, icon, APK path, APK size and uid, leaving out this app
     * itself and, unless asked, system apps. A failure on one app skips only that app; a failure
     * outside the loop returns null.
     */
    public ArrayList<AppsListItem> getAllInstalledAppsOnDevice(boolean includeSystemApps_) {
        ArrayList<AppsListItem> list = null;
        try {
            list = new ArrayList<>();
            PackageManager pm = mainActivity.getPackageManager();
            List<ApplicationInfo> packages =
                    pm.getInstalledApplications(PackageManager.GET_META_DATA);
            String myPackageName = mainActivity.getPackageName();
            for (ApplicationInfo applicationInfo : packages) {
                try {
                    boolean skippingBecauseThisIsUs = false;
                    if (myPackageName != null
                            && applicationInfo.packageName != null) {
                        // The own package name is trimmed and compared case-insensitively, so this
                        // app never lists itself.
                        if (myPackageName.trim().equalsIgnoreCase(applicationInfo.packageName)) {
                            skippingBecauseThisIsUs = true;
                        }
                    }

                    if (!skippingBecauseThisIsUs) {
                        // Equals includeSystemApps_ OR not a system package: system apps are
                        // dropped only when the flag is false.
                        if (includeSystemApps_
                                || (!includeSystemApps_ && isSystemPackage(applicationInfo) == false)) {
                            AppsListItem appsListItem = new AppsListItem();

                            appsListItem.packageName = applicationInfo.packageName;
                            appsListItem.publisherName = applicationInfo.packageName;
                            appsListItem.appName = applicationInfo.loadLabel(pm).toString();
                            appsListItem.appPath = applicationInfo.sourceDir;
                            appsListItem.icon = applicationInfo.loadIcon(pm);
                            File ff = new File(appsListItem.appPath);
                            appsListItem.sizeBytes = ff.length();
                            appsListItem.needsInstall = false;
                            appsListItem.uid = applicationInfo.uid;
                            list.add(appsListItem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    //---------------------------------
    private boolean isSystemPackage(ApplicationInfo appInfo) {
        // Tests the FLAG_SYSTEM bit, which is set for apps in the system image, updated ones
        // included.
        return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    //---------------------------------
    public boolean isAlreadyInstalled(
            String packageName_, ArrayList<AppsListItem> alreadyInstalledList_) {
        // Null or blank names are never installed. Otherwise it does a linear search for an exact,
        // case-sensitive package name match and stops at the first hit.
        if (packageName_ == null || packageName_.trim().length() == 0) {
            return false;
        } else {
            for (int i = 0; i < alreadyInstalledList_.size(); i++) {
                AppsListItem item = alreadyInstalledList_.get(i);
                if (item.packageName.equals(packageName_)) {
                    return true; // so we don't iterate all the way through a list if dup found
                }
            }
            return false;
        }
    }

    /**
     * Null or non-numeric text gives 0, so "12a" becomes 0; the value can't be told apart from a
     * real "0".
     */
    public long parseLongFromString(String str_) {
        long i = 0;
        if (str_ != null) {
            try {
                i = Long.parseLong(str_);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                i = 0;
            }
        }
        return i;
    }

    /**
     * Same rules as parseLongFromString, for int; out-of-range text such as "3000000000" also
     * gives 0.
     */
    public int parseIntFromString(String str_) {
        int i = 0;
        if (str_ != null) {
            try {
                i = Integer.parseInt(str_);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                i = 0;
            }
        }
        return i;
    }

    /**
     * Saves the user's screen-off timeout in currentUserTimeout, then sets it to 1800000 ms (30
     * minutes). If the read fails, the old saved value is kept. The write isn't caught, so a
     * missing settings-write permission throws to the caller.
     */
    public void setScreenTimeOutForAPKInstall() {
        try {
            currentUserTimeout =
                    Settings.System.getInt(mainActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Settings.System.putInt(
                mainActivity.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,
                1800000);
    }

    /**
     * Writes back whatever setScreenTimeOutForAPKInstall saved, or the 15000 ms default if it
     * never ran.
     */
    public void restoreUserSleepTimer() {
        Settings.System.putInt(
                mainActivity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, currentUserTimeout);
    }

    public void makeDataUsageNotificationOLD() {
        // Posts a custom-layout notification with fixed text under id 1, so posting it again
        // replaces the earlier one.
        RemoteViews contentView =
                new RemoteViews(
                        mainActivity.getPackageName(), R.layout.notification_data_usage);
        contentView.setImageViewResource(R.id.image, R.drawable.ic_not);
        contentView.setTextViewText(R.id.title, "Custom notification");
        contentView.setTextViewText(R.id.text, "This is a custom layout");

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mainActivity)
                        .setSmallIcon(R.drawable.ic_not)
                        .setContent(contentView)
                        .setContentTitle("Custom Notification")
                        .setWhen(System.currentTimeMillis());

        NotificationManager mNotificationManager =
                (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Delegates and only prints any exception, so scheduling failures never reach the caller.
     */
    public void setDataUsageReminder(Context context_) {
        try {
            utilsNoC.setDataUsageReminder(context_);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleNewUserNagNotification(long delayInMillis_) {
        // The broadcast goes to ReceiverAlarmStart with notification id 1. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent each time, so calling again replaces
        // the earlier alarm rather than adding one.
        Intent notificationIntent =
                new Intent(mainActivity, ReceiverAlarmStart.class);
        notificationIntent.putExtra(ReceiverAlarmStart.NOTIFICATION_ID, 1);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(mainActivity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);

        // Elapsed realtime counts from boot and isn't changed by clock changes. The first alarm
        // fires after delayInMillis_ and repeats daily, waking the device.
        long triggerAtMillis = SystemClock.elapsedRealtime() + delayInMillis_;

        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAtMillis,
                DateUtils.DAY_IN_MILLIS,
                pendingIntent);

        mainActivity.appTracker.reportNotification(
                "install_other_device",
                "schedule");
    }

    /**
     * Formats with the default locale and time zone; dateFormat is any SimpleDateFormat pattern,
     * such as "dd/MM/yyyy".
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified
        // format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    public String getAppNameFromPackageName(String packageName_) {
        // Gives the app's display label, or "(unknown)" when the package isn't installed or any
        // other exception is thrown.
        try {
            PackageManager pm = mainActivity.getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(packageName_, 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }
            final String applicationName =
                    (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
            return applicationName;
        } catch (Exception e) {
            e.printStackTrace();
            return "(unknown)";
        }
    }

    /**
     * Returns the helper's start-of-day value unchanged; the extra code only logs now and that
     * value, both raw and formatted.
     */
    public long getStartOfDayTimeStampMillis(UsageAppInfo.TIME_FRAME timeFrame_) {

        Date d = new Date();
        long midnightMillis = utilsNoC.getStartOfDayTimeStampMillis(timeFrame_);
        String dateFormat = "dd/MM/yyyy hh:mm:ss.SSS a";
        Log.d(TAG, "Time now: "+ d.getTime() +", Time midnight: "+midnightMillis);
        Log.d(TAG, "Time now: "+ getDate(d.getTime(), dateFormat) +", Time midnight: "+getDate(midnightMillis, dateFormat));
        return midnightMillis;
    }
}
