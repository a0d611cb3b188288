/*
 * Shows the about page in a WebView with JavaScript enabled, where page loading drives a progress
 * dialog and the activity's progress. All setup happens in onCreateSub after the parent's own
 * setup. Both clients are attached before the URL is loaded, so the first load already reports to
 * them. The overridden setActionBarTitle also fills the title text and hides the right button.
 */
package com.synozo.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.synozo.android.R;

public class AboutActivity extends SettingsMasterActivity {

    //-----------------------------------------------------------------------
    //				 	 CONSTANTS AND VARIABLE
    //-----------------------------------------------------------------------
    private static final String ABOUT_URL = "http://www.tessaro.example/about";

    private WebView mWebview;

    //-----------------------------------------------------------------------
    //				 	 ACTIVITY METHIDS
    //-----------------------------------------------------------------------
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        // The layout must be set before findViewById, or the WebView and title views would not be
        // found.
        setContentView(R.layout.pref_about_layout);
        setActionBarTitle(getString(R.string.title_prefs_about));
        mWebview = (WebView) findViewById(R.id.webview);
        mWebview.getSettings().setJavaScriptEnabled(true);

        final Activity activity = AboutActivity.this;
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                activity.setProgress(progress * 1000);
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The dialog shown when a page starts is hidden when that page finishes, so it
                // stays up for the length of each load.
                showProgressDialog();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressDialog();
            }
        });

        // Only load the page when the network is available
        if(!RenvetoManager.isConnectedNotification(this)) return;
        // If the connectivity check fails, the WebView keeps its clients but no page is ever
        // requested.
        mWebview.loadUrl(ABOUT_URL);
    }

    //-----------------------------------------------------------------------
    //				 	 ICS TOP BAR METHIDS
    //-----------------------------------------------------------------------
    @Override
    public void setActionBarTitle(String result){
        // The superclass gets this activity's simple class name, while the visible title text
        // comes from the argument.
        super.setActionBarTitle(this.getClass().getSimpleName());
        ((TextView)findViewById(R.id.titleText)).setText(result);
        ((Button)findViewById(R.id.rightButton)).setVisibility(View.INVISIBLE);
    }

}
