/*
 * Shows a URL in a full-screen WebView with JavaScript enabled. Links open inside the same view,
 * the loading spinner hides when a page finishes, and load errors appear in an alert. Back, from
 * the icon or the device, always returns to the start screen.
 */
package com.melrario.android;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ScreenWebView {
    private static final String TAG = "ScreenWebView";

    MainActivity mainActivity;

    public ScreenWebView(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void showScreen(String url) {

        mainActivity.setContentView(R.layout.screen_web_view);

        // set nav tap listener (back button does same)
        ImageView backIV = (ImageView) mainActivity.findViewById(R.id.banner_webview_back);
        // The icon and the device back key share onBackPressed, so both leave the same way.
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // show web page
        WebView myWebView = (WebView) mainActivity.findViewById(R.id.help_webview);
        myWebView.getSettings().setJavaScriptEnabled(true);

        final ProgressBar loadingProgress = (ProgressBar) mainActivity.findViewById(R.id.webview_loading_progress);
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this view and returning true keeps links from opening in an
                // outside browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingProgress != null) {
                    // Hidden after the first finished page and never shown again for later links.
                    loadingProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebView's description text is shown unchanged.
                mainActivity.utils.showAlertMessage(description);
            }
        });

        myWebView.loadUrl(url);
    }

    public void onBackPressed() {
        mainActivity.viewManager.setScreen(ViewManager.SCREEN.STARTUP_CHOICE);
    }
}
