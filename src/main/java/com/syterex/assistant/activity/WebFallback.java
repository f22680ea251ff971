/*
 * Fallback for UrlOpener that opens the URI in WebviewActivity, passing it as a string under the
 * extra.url key.
 */
package com.syterex.assistant.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebFallback implements UrlOpener.Fallback {

    @Override
    public void open(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("extra.url", uri.toString());
        activity.startActivity(intent);
    }
}
