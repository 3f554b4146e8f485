/*
 * Manages which of the app's screens is active and routes navigation, back presses and selection
 * queries to the matching screen object. The constructor builds most screens up front, all sharing
 * one MainActivity. setScreen runs the exit step for the old screen, records the new one and shows
 * it, and onBackPressed and updateNumSelected dispatch on that recorded screen. The file and tip
 * helpers read selections from the file picker screen and hand out rotating tip strings.
 */
package com.melrario.android;

import com.melrario.lightning.MelraRioSDK;

import java.util.ArrayList;

public class ViewManager {

    private final static String TAG = "ViewManager";

    private MainActivity mainActivity = null;
    public ScreenDevicePicker screenDevicePicker = null;
    public ScreenProgress screenProgress = null;
    public ScreenTransferComplete screenTransferComplete = null;
    public ScreenSendWithCode screenSendWithCode = null;
    public ScreenFilePicker screenFilePicker = null;
    public ScreenSettings screenSettings = null;
    public ScreenReceive screenReceive = null;
    public ScreenWebView screenWebView = null;
    public ScreenWizardOldNew screenWizardOldNew = null;
    public ScreenWizardCat screenWizardCat = null;
    public ScreenWizardNobodyHere screenWizardNobodyHere = null;
    public ScreenWizardPickRecvDevice screenWizardPickRecvDevice = null;
    public ScreenWizardTapOK screenWizardTapOK = null;
    public ScreenBuyNow screenBuyNow = null;
    public ScreenStartupChoice screenStartupChoice = null;
    public ScreenImportContacts screenImportContacts = null;
    public ScreenImportSMS screenImportSMS = null;
    public ScreenImportApps screenImportApps = null;
    /**
     * Starts at FILE_PICKER before any setScreen call, so back presses and selection updates go to
     * the file picker until navigation happens.
     */
    private SCREEN currentScreen = SCREEN.FILE_PICKER;

    /**
     * Unlike the screens built in the constructor, this one is created lazily when ONBOARDING is
     * entered and dropped to null when it is left.
     */
    public ScreenOnboarding screenOnboarding = null;
    /**
     * Index into the tip array of getNextRotatingTip; it is advanced before use, so the value 0
     * here makes the first call return the second tip.
     */
    private int currentTipIdx = 0;
    public final static long TIP_INTERVAL_MILLIS = 10000L;

    /**
     * Makes the selected-something report fire at most once for the life of this ViewManager,
     * however often the selection count changes.
     */
    private boolean               alreadyReportedSelectedSomething = false;

    ////////////
    // ENUMS
    ///////////

    public enum SCREEN {
        FILE_PICKER,
        DEVICE_PICKER,
        SEND_WITH_CODE,
        PROGRESS,
        RESULT,
        SETTINGS,
        RECEIVE,
        HELP,
        PRIVACY,
        WIZARD_OLD_NEW,
        WIZARD_CAT,
        ONBOARDING,
        WIZARD_NOBODY_HERE,
        WIZARD_PICK_RECV,
        WIZARD_TAP_OK,
        BUY_NOW,
        STARTUP_CHOICE,
        IMPORT_CONTACTS,
        IMPORT_SMS,
        IMPORT_APPS
    }

    /**
     * The screen objects here are eagerly built with the shared activity; onboarding and the three
     * import screens are not created here and stay null until their own creation paths run.
     */
    public ViewManager(MainActivity mainActivity_) {
        mainActivity = mainActivity_;

        screenDevicePicker = new ScreenDevicePicker(mainActivity);
        screenProgress = new ScreenProgress(mainActivity);
        screenTransferComplete = new ScreenTransferComplete(mainActivity);
        screenSendWithCode = new ScreenSendWithCode(mainActivity);
        screenFilePicker = new ScreenFilePicker(mainActivity);
        screenSettings = new ScreenSettings(mainActivity);
        screenReceive = new ScreenReceive(mainActivity);
        screenWebView = new ScreenWebView(mainActivity);
        screenWizardOldNew = new ScreenWizardOldNew(mainActivity);
        screenWizardCat = new ScreenWizardCat(mainActivity);
        screenWizardNobodyHere = new ScreenWizardNobodyHere(mainActivity);
        screenWizardPickRecvDevice = new ScreenWizardPickRecvDevice(mainActivity);
        screenWizardTapOK = new ScreenWizardTapOK(mainActivity);
        screenBuyNow = new ScreenBuyNow(mainActivity);
        screenStartupChoice = new ScreenStartupChoice(mainActivity);
    }

    ////////////////////////////////////////////////////////////
    // ON ENTER/EXIT FUNCTIONS
    ///////////////////////////////////////////////////////////

    public void setScreen(SCREEN screen_) {

        // Captured before currentScreen is overwritten so the exit step below acts on the screen
        // being left.
        SCREEN oldScreen = currentScreen;

        // Unload the existing screen
        try {
            // Only PROGRESS and ONBOARDING have exit work; leaving any other screen skips this
            // switch without action.
            switch (oldScreen) {
                case PROGRESS:
                    if (screenProgress != null) {
                        screenProgress.onScreenExit();
                    }
                    break;
                case ONBOARDING:
                    // Releasing the instance means the next entry to ONBOARDING builds a fresh
                    // ScreenOnboarding.
                    screenOnboarding = null;
                    break;
            }
        } catch (Exception e) {
            // No worries
            e.printStackTrace();
        }
        // The exit and entry steps sit in separate try blocks, so a failure while leaving the old
        // screen still lets the new screen be shown.
        try {
            // Load up the new screen
            currentScreen = screen_;
            switch (screen_) {
                case FILE_PICKER:
                    screenFilePicker.showScreen();
                    break;
                case DEVICE_PICKER:
                    screenDevicePicker.showScreen();
                    break;
                case SEND_WITH_CODE:
                    screenSendWithCode.showScreen();
                    break;
                case PROGRESS:
                    screenProgress.showScreen();
                    break;
                case RESULT:
                    screenTransferComplete.showScreen();
                    break;
                case SETTINGS:
                    screenSettings.showScreen();
                    break;
                case RECEIVE:
                    screenReceive.showScreen();
                    break;
                // HELP and PRIVACY share one web view screen and differ only in the page address
                // passed to it.
                case HELP:
                    screenWebView.showScreen("http://www.sharing.example/faq.html");
                    break;
                case PRIVACY:
                    screenWebView.showScreen("http://sharing.example/privacy/");
                    break;
                case WIZARD_OLD_NEW:
                    screenWizardOldNew.showScreen();
                    break;
                case WIZARD_CAT:
                    screenWizardCat.showScreen();
                    break;
                case ONBOARDING:
                    // Reuses the existing instance when ONBOARDING is re-entered without leaving
                    // it first.
                    if (screenOnboarding == null) {
                        screenOnboarding = new ScreenOnboarding(mainActivity);
                    }
                    screenOnboarding.showScreen();
                    break;
                case WIZARD_NOBODY_HERE:
                    screenWizardNobodyHere.showScreen();
                    break;
                case WIZARD_PICK_RECV:
                    screenWizardPickRecvDevice.showScreen();
                    break;
                case WIZARD_TAP_OK:
                    screenWizardTapOK.showScreen();
                    break;
                case BUY_NOW:
                    screenBuyNow.showScreen();
                    break;
                case STARTUP_CHOICE:
                    screenStartupChoice.showScreen();
                    break;
            }
        } catch (Exception e) {
            // No worries
            e.printStackTrace();
        }
    }

    public SCREEN getCurrentScreen() {
        return currentScreen;
    }

    /**
     * ONBOARDING and the three IMPORT values have no case here, so a back press while one of them
     * is current does nothing.
     */
    void onBackPressed() {
        switch (getCurrentScreen()) {
            case FILE_PICKER:
                screenFilePicker.onBackPressed();
                break;
            case DEVICE_PICKER:
                screenDevicePicker.onBackPressed();
                break;
            case SEND_WITH_CODE:
                screenSendWithCode.onBackPressed();
                break;
            case PROGRESS:
                screenProgress.onBackPressed();
                break;
            case RESULT:
                screenTransferComplete.onBackPressed();
                break;
            case SETTINGS:
                screenSettings.onBackPressed();
                break;
            case RECEIVE:
                screenReceive.onBackPressed();
                break;
            case HELP:
            case PRIVACY:
                screenWebView.onBackPressed();
                break;
            case WIZARD_OLD_NEW:
                screenWizardOldNew.onBackPressed();
                break;
            case WIZARD_CAT:
                screenWizardCat.onBackPressed();
                break;
            case WIZARD_NOBODY_HERE:
                screenWizardNobodyHere.onBackPressed();
                break;
            case WIZARD_PICK_RECV:
                screenWizardPickRecvDevice.onBackPressed();
                break;
            case WIZARD_TAP_OK:
                screenWizardTapOK.onBackPressed();
                break;
            case BUY_NOW:
                screenBuyNow.onBackPressed();
                break;
            case STARTUP_CHOICE:
                screenStartupChoice.onBackPressed();
                break;
        }
    }

    ////////////////////////////////////////////////////////////
    // NUM SELECTED
    ///////////////////////////////////////////////////////////
    void updateNumSelected() {
        switch (getCurrentScreen()) {
            case FILE_PICKER:
                int numSelected = screenFilePicker.getNumSelectedAllTabs();
                screenFilePicker.onNumSelectedChanged(numSelected);

                // Reports only on the first transition to a non-zero count, for example counts 0,
                // 2, 3 trigger one report at 2 and none at 3.
                if (numSelected > 0 && alreadyReportedSelectedSomething == false) {
                    mainActivity.appTracker.reportSelectedSomethingDimension();
                    alreadyReportedSelectedSomething = true;
                }
                break;

        }
    }

    /**
     * Reads the file picker directly, regardless of which screen is current.
     */
    int getNumSelected() {
        return screenFilePicker.getNumSelectedAllTabs();
    }

    ////////////////////////////////////////////////////////////
    // FILE METHODS
    ///////////////////////////////////////////////////////////

    public ArrayList<String> getPathsForFileType(MelraRioSDK.MEDIA_TYPE mediaType_) {

        // A media type without a case below returns this list empty.
        ArrayList<String> selectedFiles = new ArrayList<String>();

        switch (mediaType_) {
            // Each per-type getter here is passed false, while getPathsOfSelectedFiles passes true
            // to the same getters.
            case PHOTOS:
                selectedFiles.addAll(screenFilePicker.getPathsOfPhotos(false));
                break;
            case VIDEOS:
                selectedFiles.addAll(screenFilePicker.getPathsOfVideos(false));
                break;
            case APPS:
                selectedFiles.addAll(screenFilePicker.getPathsOfApps(false));
                break;
            case AUDIO:
                selectedFiles.addAll(screenFilePicker.getPathsOfAudio(false));
                break;
            case FILES:
                selectedFiles.addAll(screenFilePicker.getPathsOfSelectedFiles(false));
                break;
            case CONTACTS:
                selectedFiles.addAll(screenFilePicker.getContactIdentifiers(false));
                break;
            case CALL_LOGS:
                // The call log and SMS getters take no flag, so they return the same result in
                // both collecting methods.
                selectedFiles.addAll(screenFilePicker.getCallLogIdentifierPath());
                break;
            case SMS:
                selectedFiles.addAll(screenFilePicker.getPathOfSelectedSMSLog());
                break;
        }

        return selectedFiles;
    }

    /**
     * Merges every category into one list in a fixed order: contacts, photos, videos, apps, audio,
     * other files, call logs, then SMS.
     */
    public ArrayList<String> getPathsOfSelectedFiles() {
        ArrayList<String> selectedFiles = new ArrayList<String>();

        selectedFiles.addAll(screenFilePicker.getContactIdentifiers(true));
        selectedFiles.addAll(screenFilePicker.getPathsOfPhotos(true));
        selectedFiles.addAll(screenFilePicker.getPathsOfVideos(true));
        selectedFiles.addAll(screenFilePicker.getPathsOfApps(true));
        selectedFiles.addAll(screenFilePicker.getPathsOfAudio(true));
        selectedFiles.addAll(screenFilePicker.getPathsOfSelectedFiles(true));
        selectedFiles.addAll(screenFilePicker.getCallLogIdentifierPath());
        selectedFiles.addAll(screenFilePicker.getPathOfSelectedSMSLog());

        return selectedFiles;
    }

    /**
     * Checks run in order and the first match wins, so a path such as "contact:12" yields CONTACTS
     * and anything unmatched falls through to FILES; a null path fails at trim.
     */
    public MelraRioSDK.MEDIA_TYPE getMediaTypeFromFileExtension(String path_) {
        // Trimming and lowercasing first lets "Setup.APK " match the ".apk" test.
        path_ = path_.trim().toLowerCase();
        // The fixed suffix tests for apps and contacts come before the photo, video and audio
        // helper checks, so those helpers are never consulted for such paths.
        if (path_.endsWith(".apk") || path_.endsWith(".app"))
            return MelraRioSDK.MEDIA_TYPE.APPS;
        if (path_.endsWith(".vcf") || path_.startsWith("contact:"))
            return MelraRioSDK.MEDIA_TYPE.CONTACTS;
        if (mainActivity.utils.isPhoto(path_))
            return MelraRioSDK.MEDIA_TYPE.PHOTOS;
        if (mainActivity.utils.isVideo(path_))
            return MelraRioSDK.MEDIA_TYPE.VIDEOS;
        if (mainActivity.utils.isAudio(path_))
            return MelraRioSDK.MEDIA_TYPE.AUDIO;
        // Call log and SMS suffixes are tested after the media helpers, so they apply only when
        // the helpers reject the path.
        if (path_.endsWith(".cll"))
            return MelraRioSDK.MEDIA_TYPE.CALL_LOGS;
        if (path_.endsWith(".sms"))
            return MelraRioSDK.MEDIA_TYPE.SMS;
        return MelraRioSDK.MEDIA_TYPE.FILES;
    }

    ////////////////////////////////////////////////////////////
    // TIP FUNCTIONS
    ///////////////////////////////////////////////////////////

    public String getNextRotatingTip() {

        // Six string resource ids cycled by currentTipIdx.
        final int[] tipIDs = new int[]{
                R.string.TIP_COMPUTER,
                R.string.TIP_LARGE_VIDEOS,
                R.string.TIP_DEVICE_OFF,
                R.string.TIP_SEND_ANYWHERE,
                R.string.TIP_SEND_LOTS,
                R.string.TIP_LONG_PRESS
        };

        // Increments while below the last index 5 and otherwise wraps to 0, so successive calls
        // return indices 1, 2, 3, 4, 5, 0, 1 and so on.
        if (currentTipIdx < (tipIDs.length - 1)) {
            ++currentTipIdx;
        } else {
            currentTipIdx = 0;
        }

        return mainActivity.getFSString(tipIDs[currentTipIdx]);
    }

    /**
     * The screen type is set after setScreen has already called showScreen, so the buy-now screen
     * is displayed before it receives its type.
     */
    public void showBuyNowScreen(ScreenBuyNow.SCREEN_TYPE screenType_) {
        mainActivity.viewManager.setScreen(SCREEN.BUY_NOW);
        mainActivity.viewManager.screenBuyNow.setScreenType(screenType_);
    }

    /**
     * Builds a new import screen on every call and shows it without changing currentScreen, so
     * back presses keep going to the previously set screen.
     */
    public void createAndShowImportContactsScreen(ArrayList<String> justReceivedContactsList_, ArrayList<String> justReceivedAppsList_) {
        screenImportContacts = new ScreenImportContacts(mainActivity, justReceivedContactsList_, justReceivedAppsList_);
        screenImportContacts.showScreen();
    }

    /**
     * Takes the apps list first and the contacts list second, the reverse of the contacts import
     * method, and passes them to the constructor in that order.
     */
    public void createAndShowImportSMSScreen(ArrayList<String> justReceivedAppsList_, ArrayList<String> justReceivedContactsList_) {
        screenImportSMS = new ScreenImportSMS(mainActivity, justReceivedAppsList_, justReceivedContactsList_);
        screenImportSMS.showScreen();

    }

    public void createAndShowImportAppsScreen(ArrayList<String> justReceivedAppsList_) {
        screenImportApps = new ScreenImportApps(mainActivity, justReceivedAppsList_);
        screenImportApps.showScreen();
    }

    /**
     * Posts to the UI thread, so this can be called from a background thread; it switches the
     * startup choice screen into the file picker's DUPLICATE mode.
     */
    public void restoreUIAfterPhoneDuplicateFinished() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.viewManager.screenStartupChoice.startInMode(ScreenFilePicker.MODE.DUPLICATE);
            }
        });
    }
}
