/*
 * Builds the start screen, wires its side drawer, and binds the job buttons. There are four
 * buttons, plus a fifth on Android M and later, and each one calls startInMode to open the file
 * picker in its own mode and then reports the press to the tracker. initializeDrawerMenu, called
 * from showScreen, sets mDrawerLayout. The menu icon's handler and closeDrawer both use that
 * field, so showScreen must run before either. The drawer callbacks and closeDrawer keep the
 * public drawerOpen flag in step with the drawer. Back presses exit only when two come within two
 * seconds, and name edits are trimmed, stored and then pushed to the SDK.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ScreenStartupChoice {

    /**
     * Owning activity; every view lookup, screen change, string and tracker call goes through it.
     */
    private MainActivity mainActivity;
    /**
     * Clock time in ms of the last back press that showed the exit hint. At 0 the first press can
     * never exit, because 0 + 2000 is far below the current clock.
     */
    private long timeBackPressed = 0;

    /**
     * Null until initializeDrawerMenu runs; closeDrawer and the menu icon handler rely on it.
     */
    public DrawerLayout mDrawerLayout;
    public RelativeLayout drawerMenuLayout;
    /**
     * Goes true on any slide callback, including a slide while closing, and false only on
     * onDrawerClosed or closeDrawer.
     */
    public boolean drawerOpen=false;


    public ScreenStartupChoice(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void showScreen() {

        // Replaces the whole view tree, so every lookup below must come after it and views from
        // the previous screen are gone.
        mainActivity.setContentView(R.layout.screen_startup_choice);

        // Runs before the menu icon listener is attached, so mDrawerLayout is set by the time a
        // tap opens the drawer.
        initializeDrawerMenu();

        ImageView menuIV = (ImageView) mainActivity.findViewById(R.id.banner_main_menu);
        if (menuIV != null) { menuIV.setVisibility(View.VISIBLE); }
        menuIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The no-ads row text is rewritten at each open for paid users, because the drawer
                // rows are wired only once per showScreen.
                if (mainActivity.appRMS.getIsPaidVersion()) {
                    TextView noadsText = (TextView) mainActivity.findViewById(R.id.drawer_menu_noads_text);
                    if (noadsText != null) {noadsText.setText(mainActivity.getFSString(R.string.MELRARIO_PRO_PURCHASED)); }
                }

                mDrawerLayout.openDrawer(Gravity.START);
            }
        });


        TextView titleTV = (TextView) mainActivity.findViewById(R.id.startupTitle);
        // The null checks let the layout leave out any of these labels without stopping the rest
        // of the setup.
        if (titleTV!=null) { titleTV.setTypeface(mainActivity.appG.tfBold); }

        TextView taglineTV= (TextView) mainActivity.findViewById(R.id.startupTagline);
        if (taglineTV!=null) { taglineTV.setTypeface(mainActivity.appG.tfReg); }

        TextView buttonTransferText= (TextView) mainActivity.findViewById(R.id.startupButtonTransferText);
        if (buttonTransferText!=null) { buttonTransferText.setTypeface(mainActivity.appG.tfBold); }
        RelativeLayout buttonTransfer = (RelativeLayout) mainActivity.findViewById(R.id.startupButtonTransfer);
        if (buttonTransfer!=null) {
            buttonTransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same pattern for every job button: startInMode switches screens, then the
                    // press is logged under the button's own tracker action.
                    startInMode(ScreenFilePicker.MODE.TRANSFER);
                    mainActivity.appTracker.reportStartPageButtonPress(AppTracker.START_PAGE_ACTION.TRANSFER);
                }
            });
        }

        TextView buttonSendToComputerText= (TextView) mainActivity.findViewById(R.id.startupButtonSendToComputerText);
        if (buttonSendToComputerText!=null) { buttonSendToComputerText.setTypeface(mainActivity.appG.tfBold); }
        RelativeLayout buttonSendToComputer = (RelativeLayout) mainActivity.findViewById(R.id.startupButtonSendToComputer);
        if (buttonSendToComputer!=null) {
            buttonSendToComputer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startInMode(ScreenFilePicker.MODE.SEND_COMPUTER);
                    mainActivity.appTracker.reportStartPageButtonPress(AppTracker.START_PAGE_ACTION.COMPUTER);
                }
            });
        }

        TextView buttonDuplicateText= (TextView) mainActivity.findViewById(R.id.startupButtonDuplicateText);
        if (buttonDuplicateText!=null) { buttonDuplicateText.setTypeface(mainActivity.appG.tfBold); }
        RelativeLayout buttonDuplicate = (RelativeLayout) mainActivity.findViewById(R.id.startupButtonDuplicate);
        if (buttonDuplicate!=null) {
            buttonDuplicate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startInMode(ScreenFilePicker.MODE.DUPLICATE);
                    mainActivity.appTracker.reportStartPageButtonPress(AppTracker.START_PAGE_ACTION.DUPLICATE);
                }
            });
        }

        TextView buttonDeleteText= (TextView) mainActivity.findViewById(R.id.startupButtonDeleteText);
        if (buttonDeleteText!=null) { buttonDeleteText.setTypeface(mainActivity.appG.tfBold); }
        RelativeLayout buttonDelete = (RelativeLayout) mainActivity.findViewById(R.id.startupButtonDelete);
        if (buttonDelete!=null) {
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startInMode(ScreenFilePicker.MODE.DELETE);
                    mainActivity.appTracker.reportStartPageButtonPress(AppTracker.START_PAGE_ACTION.DELETE);
                }
            });
        }

        RelativeLayout buttonUsage = (RelativeLayout) mainActivity.findViewById(R.id.startupButtonUsage);
        // Below API 23 the usage button is hidden and gets neither a listener nor a typeface.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (buttonUsage!=null) { buttonUsage.setVisibility(View.GONE); }
        }
        else {
            if (buttonUsage!=null) {
                buttonUsage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startInMode(ScreenFilePicker.MODE.USAGE);
                        // The usage button is logged under the DATA action rather than USAGE.
                        mainActivity.appTracker.reportStartPageButtonPress(AppTracker.START_PAGE_ACTION.DATA);
                        // Runs after startInMode, so the picker is already in USAGE mode and on
                        // screen when it is asked to report.
                        mainActivity.viewManager.screenFilePicker.reportDeviceHealthLaunchFromStartupPageWhenAvailable();
                    }
                });
            }
            TextView buttonDataUsageText= (TextView) mainActivity.findViewById(R.id.startupButtonUsageText);
            if (buttonDataUsageText!=null) { buttonDataUsageText.setTypeface(mainActivity.appG.tfBold); }
        }
    }

    public void startInMode(ScreenFilePicker.MODE mode) {
        // a duplicate's categories (call log, SMS) stay selected after it ends, is declined or left;
        // the job chosen here starts without them
        mainActivity.viewManager.screenWizardCat.unselectAllCategories();

        // The mode is set before setScreen, so it is in place when the picker is shown.
        mainActivity.viewManager.screenFilePicker.setMode(mode);
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.FILE_PICKER);
    }

    public void onBackPressed()
    {
        try {
        // Example: a press at 10,000 ms shows the hint and stores 10,000. A press at 11,500
        // finishes, since 12,000 > 11,500. A press at 12,500 instead shows the hint again and
        // restarts the window from 12,500.
        if (timeBackPressed + 2000 > System.currentTimeMillis()) {
            mainActivity.finish();

        } else {
            Toast.makeText(mainActivity, mainActivity.getFSString(R.string.PRESS_AGAIN_TO_EXIT), Toast.LENGTH_SHORT).show();
            timeBackPressed = System.currentTimeMillis();
        }

        } catch (Exception e) { e.printStackTrace(); }
    }

    public void initializeDrawerMenu() {

        try {
            // Needs showScreen's layout. A missing view throws here, and the catch skips all the
            // listener setup that follows.
            mDrawerLayout = (DrawerLayout) mainActivity.findViewById(R.id.drawer_layout);
            drawerMenuLayout = (RelativeLayout) mainActivity.findViewById(R.id.left_drawer);

            // The empty handler consumes taps on the drawer panel, so they don't fall through to
            // the start buttons behind it.
            drawerMenuLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do nothing and swallow the click event
                }
            });

            // Slide events set drawerOpen at the first movement, before onDrawerOpened fires.
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerStateChanged(int newState) {
                }
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    drawerOpen = true;
                }
                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerOpen = true;
                }
                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerOpen = false;
                }
            });

            // Row handlers call closeDrawer, which uses mDrawerLayout, so the drawer fields are
            // set first.
            initializeMenuItemListeners();

        } catch (Exception e) { e.printStackTrace(); }

    }


    /**
     * Clears the flag at once instead of waiting for onDrawerClosed. Errors such as a null
     * mDrawerLayout are printed and ignored.
     */
    private void closeDrawer() {
        try {
            mDrawerLayout.closeDrawer(Gravity.START);
            drawerOpen = false;

        } catch (Exception e) { e.printStackTrace(); }
    }

    private void initializeMenuItemListeners() {

        try {

            // get/show user name
            TextView userNameTV = (TextView) mainActivity.findViewById(R.id.drawer_header_name);
            // Read once here; askUserForDisplayName refreshes this view after an edit.
            userNameTV.setText(mainActivity.appRMS.getDisplayName());

            ImageView editNameIV = (ImageView) mainActivity.findViewById(R.id.drawer_header_edit_image);
            editNameIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askUserForDisplayName();
                }
            });

            // show PRO tag
            if (mainActivity.appRMS.getIsPaidVersion()) {
                ImageView proIV= (ImageView) mainActivity.findViewById(R.id.drawer_pro_tag);
                proIV.setVisibility(View.VISIBLE);
            }



            LinearLayout noadsLayout = (LinearLayout) mainActivity.findViewById(R.id.drawer_menu_noads_layout);
            noadsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is closed first, then paid status is checked at tap time to pick
                    // the PURCHASED or MENU buy screen.
                    closeDrawer();
                    if (mainActivity.appRMS.getIsPaidVersion()) {
                        mainActivity.viewManager.showBuyNowScreen(ScreenBuyNow.SCREEN_TYPE.PURCHASED);
                    } else {
                        mainActivity.viewManager.showBuyNowScreen(ScreenBuyNow.SCREEN_TYPE.MENU);
                    }
                }
            });

            LinearLayout settingsLayout = (LinearLayout) mainActivity.findViewById(R.id.drawer_menu_settings_layout);
            settingsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the no-ads and settings rows close the drawer before leaving; about,
                    // invite, help and rate leave it as it is.
                    showSettings();
                }
            });

            LinearLayout aboutLayout = (LinearLayout) mainActivity.findViewById(R.id.drawer_menu_about_layout);
            aboutLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAbout();
                }
            });


            LinearLayout inviteLayout = (LinearLayout) mainActivity.findViewById(R.id.drawer_menu_invite_layout);
            inviteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.createInvite(false);
                    mainActivity.appTracker.reportInviteFriends();
                }
            });

            LinearLayout helpAndFeedbackLayout = (LinearLayout) mainActivity.findViewById(R.id.drawer_menu_feedback_layout);
            helpAndFeedbackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Help goes through the view manager, while rating hands off to the Play Store
                    // with this app's package name.
                    mainActivity.viewManager.setScreen(ViewManager.SCREEN.HELP);
                }
            });

            LinearLayout rateLayout = (LinearLayout) mainActivity.findViewById(R.id.drawer_menu_rate_layout);
            rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.utils.launchPlayStore(mainActivity,mainActivity.getPackageName());
                }
            });

        } catch (Exception e) { e.printStackTrace(); }

    }

    private void showSettings() {
        closeDrawer();
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.SETTINGS);
    }

    private void showAbout() {
        // A one-button dialog with the app name and the installed versionName.
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);

        alert.setTitle(mainActivity.getFSString(R.string.ABOUT));

        String appVersion = "";
        // If the package lookup fails, the message shows "MelraRio " followed by nothing.
        try { appVersion = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName; } catch (Exception e) { e.printStackTrace(); }
        alert.setMessage("MelraRio " + appVersion);

        // The listener is empty because the positive button already dismisses the dialog.
        alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int whichButton) {

            }
        });

        alert.show();
    }


    public void askUserForDisplayName() {

        try {

            AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
            // Prefilled with the stored name. There is no cancel button, so closing the dialog any
            // other way leaves the name unchanged.
            final EditText edittext = new EditText(mainActivity);

            edittext.setText(mainActivity.appRMS.getDisplayName());
            alert.setMessage(mainActivity.getFSString(R.string.CONFIRM_NAME));
            alert.setView(edittext);

            alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int whichButton) {

                    try {
                        // A failure anywhere in saving is printed and ignored, and the dialog
                        // still closes.
                        String newDisplayName = edittext.getText().toString();

                        // The SDK gets the name as stored: trimmed, or the guessed name for an
                        // empty one.
                        mainActivity.appRMS.setDisplayName(newDisplayName.trim());
                        mainActivity.melraRioSDK.setDisplayName(mainActivity.appRMS.getDisplayName());

                        // show new name -- if we're on startup screen
                        TextView userNameTV = (TextView) mainActivity.findViewById(R.id.drawer_header_name);
                        if (userNameTV != null) {
                            // Shows the stored value rather than the typed text, so the header
                            // matches what appRMS kept.
                            userNameTV.setText(mainActivity.appRMS.getDisplayName());
                        }


                    } catch (Exception e) { e.printStackTrace(); }
                }
            });

            alert.show();

        } catch (Exception e) { e.printStackTrace(); }

    }

    }
