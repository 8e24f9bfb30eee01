package com.synerio.library.activities;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the "url" extra (a bundled asset page or a web address) in a WebView.
 */
public class NavigatorActivity extends BaseActivity {

    /**
     * Protected so tests in this package can read the address the view was asked to load.
     */
    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        // Links open inside this screen instead of handing the page to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        String url = getIntent().getStringExtra("url");
        Log.d("CANDELA", "Navigating to " + url);
        mWebView.loadUrl(url);
    }
}
