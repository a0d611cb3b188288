/*
 * Shows a web page in an embedded WebView, taking the page address and the action-bar title from
 * the launching Intent's WEB_URL and WEB_TITLE extras. Pages load with JavaScript enabled, and a
 * progress dialog is shown when each page starts loading and hidden when it finishes.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.synozo.android.R;

public class WebViewActivity extends SettingsMasterActivity {

    /**
     * Intent extra keys read in onCreateSub; callers put the title and the address under these
     * keys before starting the activity.
     */
    public static final String WEB_TITLE = "WEB_TITLE";
    public static final String WEB_URL = "WEB_URL";

    public static final String TERMS_URL = "https://app.example/terms.html";
    public static final String PRIVACY_URL = "https://app.example/privacy.html";

    private WebView mWebview ;

    private String webUrl;
    private String title;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);

        setContentView(R.layout.webview_layout);

        // With no Intent or a missing extra, webUrl and title stay null and are passed on
        // unchanged.
        final Intent data = getIntent();

        if (data != null) {
            webUrl = data.getStringExtra(WEB_URL);
            title = data.getStringExtra(WEB_TITLE);
        }

        setActionBarTitle(title);

        mWebview = (WebView) findViewById(R.id.webview);

        WebSettings webSetting = mWebview.getSettings();
        webSetting.setJavaScriptEnabled(true);
        final Activity activity = this;
        mWebview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setProgress(progress * 1000);
            }
        });
        mWebview.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgressDialog();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgressDialog();
            }
        });
        // The WebView clients are installed before this check, so when RenvetoManager.isConnected
        // reports false the activity stays open with an empty WebView and nothing is loaded.
        if(!RenvetoManager.isConnected(WebViewActivity.this))
            return;

        mWebview.loadUrl(webUrl);

    }

    @Override
    public void setActionBarTitle(String title) {
        super.setActionBarTitle(title);

        ((TextView) findViewById(R.id.titleText)).setText(title);
        ((Button) findViewById(R.id.rightButton)).setVisibility(View.INVISIBLE);

    }
}
