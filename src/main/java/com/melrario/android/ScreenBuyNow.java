/*
 * Drives the upgrade screen on the main activity. showScreen sets the layout, styles its texts,
 * wires the buy and not-now buttons and shows a struck-through doubled price. For a paid install
 * it hides the purchase controls instead. setScreenType records which entry point opened the
 * screen, retitles it on the UI thread and reports the page view. That stored screenType later
 * picks the tracker source for a buy tap, decides whether not-now asks to abandon a duplicate, and
 * chooses the screen shown after purchase. setScreenType's runnable finds its views only after
 * showScreen has set the layout; before that, the lookup fails and the exception is caught.
 */
package com.melrario.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ScreenBuyNow
{
    /**
     * Entry points that can open this screen. The methods below map them to a title, a not-now
     * label, a tracker source and a post-purchase destination.
     */
    public enum SCREEN_TYPE {
        MENU,
        DUPLICATE,
        CONTACTS,
        PURCHASED,
        VIDEO
    };

    private static final String TAG = "ScreenBuyNow";
    private MainActivity mainActivity;

    /**
     * Stays MENU until setScreenType is called, so a screen opened without that call behaves as
     * the menu entry point.
     */
    private SCREEN_TYPE screenType = SCREEN_TYPE.MENU;

    ScreenBuyNow(MainActivity mainActivity_)
    {
        mainActivity = mainActivity_;
    }

    public void showScreen()
    {
        // Replaces the activity's whole content view, so every findViewById below searches this
        // layout only.
        mainActivity.setContentView(R.layout.screen_buy_now);

        TextView buttonBuyTV = (TextView) mainActivity.findViewById(R.id.buyButtonText);
        // appG supplies three typefaces: regular for the button labels, bold for headings and
        // feature names, and italic for feature subtitles.
        buttonBuyTV.setTypeface( mainActivity.appG.tfReg );
        RelativeLayout buttonBuy = (RelativeLayout) mainActivity.findViewById(R.id.buyButton);
        buttonBuy.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             doBuy();
                                         }
                                     }
        );

        TextView buttonNotNowTV = (TextView) mainActivity.findViewById(R.id.buyNotNowButtonText);
        buttonNotNowTV.setTypeface( mainActivity.appG.tfReg );
        RelativeLayout buttonNotNow = (RelativeLayout) mainActivity.findViewById(R.id.buyNotNowButton);
        buttonNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doNotNow();
            }
        }
        );


        TextView titleTV = (TextView) mainActivity.findViewById(R.id.buyUpgrade1);
        titleTV.setTypeface( mainActivity.appG.tfBold );

        TextView featContactsTV = (TextView) mainActivity.findViewById(R.id.buyFeatureContactsTV);
        featContactsTV.setTypeface( mainActivity.appG.tfBold );
        TextView featContactsSubTV = (TextView) mainActivity.findViewById(R.id.buyFeatureContactsSubTV);
        featContactsSubTV.setTypeface( mainActivity.appG.tfItalic );

        TextView featXferTV = (TextView) mainActivity.findViewById(R.id.buyFeatureFileSharingTV);
        featXferTV.setTypeface( mainActivity.appG.tfBold );
        TextView featXferSubTV = (TextView) mainActivity.findViewById(R.id.buyFeatureFileSharingSubTV);
        featXferSubTV.setTypeface( mainActivity.appG.tfItalic );

        TextView featNoAdsTV = (TextView) mainActivity.findViewById(R.id.buyFeatureNoAdsTV);
        featNoAdsTV.setTypeface( mainActivity.appG.tfBold );
        TextView featNoAdsSubTV = (TextView) mainActivity.findViewById(R.id.buyFeatureNoAdsSubTV);
        featNoAdsSubTV.setTypeface( mainActivity.appG.tfItalic );

        TextView featMoneyBackTV = (TextView) mainActivity.findViewById(R.id.buyFeatureMoneyBackTV);
        featMoneyBackTV.setTypeface( mainActivity.appG.tfBold );
        TextView featMoneyBackSubTV = (TextView) mainActivity.findViewById(R.id.buyFeatureMoneyBackSubTV);
        featMoneyBackSubTV.setTypeface( mainActivity.appG.tfItalic );


        TextView discountTV = (TextView) mainActivity.findViewById(R.id.buyDiscountTV);
        discountTV.setTypeface( mainActivity.appG.tfBold );
        TextView doublePriceTV = (TextView) mainActivity.findViewById(R.id.buyStrikeThroughPriceTV);
        // Only a price starting with "$" gets a doubled, struck-through comparison price. For
        // example, "$4.99" parses to 4.99 and shows "$9.98". Float concatenation prints Java's
        // float form, so "$5" shows "$10.0". A remainder that is not a number, such as "$1,000",
        // makes parseFloat throw NumberFormatException out of showScreen.
        if( mainActivity.upgradePriceStr != null ) {
            if( mainActivity.upgradePriceStr.startsWith("$")) {
                float price = Float.parseFloat(mainActivity.upgradePriceStr.substring(1));
                String doublePriceStr = "$" + (2.0f*price);
                doublePriceTV.setVisibility(View.VISIBLE);
                doublePriceTV.setTypeface(mainActivity.appG.tfBold);
                doublePriceTV.setPaintFlags(doublePriceTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                doublePriceTV.setText(doublePriceStr);
            } else
                doublePriceTV.setVisibility(View.GONE);
            // XWYZ in the UPGRADE_FOR text is swapped for the store price string. Without a price,
            // the buy button keeps its label from the layout.
            String str = mainActivity.getFSString(R.string.UPGRADE_FOR);
            str = str.replace("XWYZ", mainActivity.upgradePriceStr);
            buttonBuyTV.setText( str );
        } else
            doublePriceTV.setVisibility(View.GONE);


        ImageView specialOfferIV = (ImageView) mainActivity.findViewById(R.id.buySpecialOfferSplat);
        // A paid install hides the buy button, both price views and the special-offer image, and
        // relabels not-now as OK. The long-press code entry is attached only when the install is
        // unpaid.
        if( mainActivity.appRMS.getIsPaidVersion() ) {
            doublePriceTV.setVisibility( View.GONE );
            discountTV.setVisibility( View.GONE );
            buttonBuy.setVisibility( View.GONE );
            buttonNotNowTV.setText( mainActivity.getFSString(R.string.OK) );
            specialOfferIV.setVisibility( View.GONE );
        } else {
            // Hidden long press lets a purchase code be entered.
            specialOfferIV.setOnLongClickListener(new View.OnLongClickListener() {
                                                      @Override
                                                      public boolean onLongClick(View v) {
                                                          askUserForPurchaseCode();
                                                          return true;
                                                      }
                                                  }
            );

        }

    }

    public void onBackPressed()
    {
        // Back acts exactly like the not-now button, including the abandon-duplicate prompt for
        // the duplicate flow.
        doNotNow();
    }

    private void doBuy()
    {
        // The purchase flow starts before the tap is reported. Both tracker calls receive the same
        // source derived from screenType.
        mainActivity.onUpgradeAppButtonClicked();
        mainActivity.appTracker.reportUserTappedBuy(getScreenTypeForAppTracker());
        mainActivity.appTracker.reportUserTappedBuyGA(getScreenTypeForAppTracker());
    }

    public AppTracker.BUY_PAGE_SOURCE getScreenTypeForAppTracker()
    {
        // PURCHASED has no source of its own, so it reports as MENU, as would any value not
        // matched here.
        return( SCREEN_TYPE.DUPLICATE == screenType ? AppTracker.BUY_PAGE_SOURCE.DUPLICATE
                : SCREEN_TYPE.MENU == screenType ? AppTracker.BUY_PAGE_SOURCE.MENU
                : SCREEN_TYPE.CONTACTS == screenType ? AppTracker.BUY_PAGE_SOURCE.CONTACTTAB
                : SCREEN_TYPE.VIDEO == screenType ? AppTracker.BUY_PAGE_SOURCE.VIDEOTAB
                : AppTracker.BUY_PAGE_SOURCE.MENU );
    }

    private void doNotNow()
    {
        // Leaving the duplicate flow needs confirmation. Every other entry point returns straight
        // to the startup choice screen.
        if( SCREEN_TYPE.DUPLICATE == screenType )
            askUserIfCancelDuplicate();
        else
            mainActivity.viewManager.setScreen( ViewManager.SCREEN.STARTUP_CHOICE);
    }

    public void setScreenType( SCREEN_TYPE screenType_ )
    {
        // The field is set at once on the calling thread, while view changes and page-view reports
        // are posted to the UI thread. The runnable reads the field, not the argument, so a second
        // call before it runs decides what both runs show.
        screenType = screenType_;
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    TextView titleTV = (TextView) mainActivity.findViewById(R.id.buyUpgrade1);
                    TextView notNowTV = (TextView) mainActivity.findViewById(R.id.buyNotNowButtonText);
                    // Only DUPLICATE and PURCHASED change the title. PURCHASED reports no page
                    // view and leaves the not-now label from the layout or an earlier call.
                    if (SCREEN_TYPE.MENU == screenType) {
                        notNowTV.setText(mainActivity.getFSString(R.string.NOT_NOW));
                        mainActivity.appTracker.reportShowBuyPage(AppTracker.BUY_PAGE_SOURCE.MENU);
                        mainActivity.appTracker.reportShowBuyPageGA(AppTracker.BUY_PAGE_SOURCE.MENU);
                    } else if (SCREEN_TYPE.DUPLICATE == screenType) {
                        notNowTV.setText(mainActivity.getFSString(R.string.NOT_NOW_TRANSFER_MANUALLY));
                        titleTV.setText(mainActivity.getFSString(R.string.UPGRADE_TO_USE_PHONE_DUPLICATE));
                        mainActivity.appTracker.reportShowBuyPage(AppTracker.BUY_PAGE_SOURCE.DUPLICATE);
                        mainActivity.appTracker.reportShowBuyPageGA(AppTracker.BUY_PAGE_SOURCE.DUPLICATE);
                    } else if (SCREEN_TYPE.CONTACTS == screenType) {
                        notNowTV.setText(mainActivity.getFSString(R.string.NOT_NOW));
                        mainActivity.appTracker.reportShowBuyPage(AppTracker.BUY_PAGE_SOURCE.CONTACTTAB);
                        mainActivity.appTracker.reportShowBuyPageGA(AppTracker.BUY_PAGE_SOURCE.CONTACTTAB);
                    } else if (SCREEN_TYPE.PURCHASED == screenType) {
                        titleTV.setText(mainActivity.getFSString(R.string.MELRARIO_PRO_PURCHASED));
                    } else if (SCREEN_TYPE.VIDEO == screenType) {
                        notNowTV.setText(mainActivity.getFSString(R.string.NOT_NOW));
                        mainActivity.appTracker.reportShowBuyPage(AppTracker.BUY_PAGE_SOURCE.VIDEOTAB);
                        mainActivity.appTracker.reportShowBuyPageGA(AppTracker.BUY_PAGE_SOURCE.VIDEOTAB);
                    }
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setScreenJustAfterPurchase() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After purchase, the duplicate flow resumes at the wizard screen. Every other
                // entry point, PURCHASED included, goes to the file picker.
                if (SCREEN_TYPE.DUPLICATE == screenType)
                    mainActivity.viewManager.setScreen( ViewManager.SCREEN.WIZARD_CAT );
                else
                    mainActivity.viewManager.setScreen( ViewManager.SCREEN.FILE_PICKER );
            }
        });
    }

    private void askUserIfCancelDuplicate() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        String titleStr = mainActivity.getFSString(R.string.ABANDON_PHONE_DUPLICATE_QUESTION);
        String msgStr = mainActivity.getFSString(R.string.TO_USE_MANUAL_MODE);

        alert.setTitle(titleStr);
        alert.setMessage( msgStr );

        alert.setPositiveButton(mainActivity.getFSString(R.string.YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Yes cancels the wizard's send first and then resets the file picker's duplicate
                // transfer. No just closes the dialog and leaves the buy screen showing.
                mainActivity.viewManager.screenWizardCat.cancelWizardSend();
                mainActivity.viewManager.screenFilePicker.killAPhoneDuplicateTransferAndReset();
            }
        });

        alert.setNegativeButton(mainActivity.getFSString(R.string.NO), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        alert.show();
    }


    private void askUserForPurchaseCode()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity);
        final EditText edittext = new EditText(mainActivity);
        // The number input type limits the soft keyboard to digits.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setMessage("Please enter purchase code");
        alert.setView(edittext);

        alert.setPositiveButton(mainActivity.getFSString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    String userInput = edittext.getText().toString();
                    // Input is trimmed before the check, so surrounding spaces still match. A
                    // match with the fixed code switches the app to premium through
                    // setAppToPremiumJustAfterUserBuysApp and confirms with a toast. Blank or
                    // other input only shows a toast.
                    if (userInput != null && userInput.trim().length() > 0) {
                        if( userInput.trim().equals( "9999" ) ) {
                            mainActivity.setAppToPremiumJustAfterUserBuysApp(true);
                            mainActivity.utils.showToastMessage("Purchased");
                        } else
                            mainActivity.utils.showToastMessage("Invalid code");
                    } else
                        mainActivity.utils.showToastMessage("No code entered");
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        });

        alert.show();
    }


}
