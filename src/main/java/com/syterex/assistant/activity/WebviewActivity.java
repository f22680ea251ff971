/*
 * Shows one web page inside the app. The URL comes from the extra.url string extra, or else from
 * the intent's data. Anything other than an http or https URL closes the activity at once.
 * Otherwise the WebView loads the page with JavaScript on and file access off, a progress dialog
 * tracks loading, and the up button finishes the activity.
 */
package com.syterex.assistant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syterex.assistant.R;
import com.syterex.assistant.utility.AssistantLog;

public class WebviewActivity extends AppCompatActivity {
    private static final String TAG = AssistantLog.tagFor(WebviewActivity.class);

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String url = intent.getStringExtra("extra.url");
        if (TextUtils.isEmpty(url)) {
            url = intent.getData().toString();
        }

        if (!isWebUrl(url)) {
            AssistantLog.verbose(TAG, "unsupported url scheme");
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.webview);

        // shows a progress dialog while the page loads
        webView.setWebChromeClient(new WebChromeClient() {
            // Created on the first progress report of a load and cleared at 100, so each page load
            // gets its own dialog.
            private ProgressDialog progressDialog;

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (this.progressDialog == null) {
                    this.progressDialog = new ProgressDialog(WebviewActivity.this);
                    this.progressDialog.show();
                }
                // Appends the percentage to the loading string, so a progress of 40 shows that
                // string followed by "40%".
                this.progressDialog.setMessage(getString(R.string.webclient_loading) + String.valueOf(newProgress) + "%");
                if (newProgress == 100) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // The title is the full URL, not the page's own title.
        setTitle(url);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView.loadUrl(url);
    }

    /**
     * The scheme check ignores case, so "HTTPS" and "Http" both pass. A URL with no scheme gives a
     * null scheme, which fails both comparisons.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
