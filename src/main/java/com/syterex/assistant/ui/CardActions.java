/*
 * Opens a card's link in a custom tab styled with the app's primary color, a left-arrow close icon
 * and the page title.
 */
package com.syterex.assistant.ui;

import android.app.Activity;
import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import com.syterex.assistant.R;
import com.syterex.assistant.activity.UrlOpener;
import com.syterex.assistant.activity.WebFallback;

public class CardActions extends BaseObservable {

    public void openInCustomTab(View view, String url) {
        android.support.customtabs.CustomTabsIntent.Builder intentBuilder = new android.support.customtabs.CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(view.getContext()
                .getResources().getColor(R.color.colorPrimary, null));
        Bitmap arrow
                = BitmapFactory.decodeResource(view.getContext().getResources(),
                R.drawable.ic_arrow_left_white_24dp);
        intentBuilder.setCloseButtonIcon(arrow);
        intentBuilder.setShowTitle(true);
        android.support.customtabs.CustomTabsIntent customTabsIntent = intentBuilder.build();
        // The view's context is cast to Activity, so the view must sit in an Activity or this
        // throws ClassCastException. UrlOpener receives the built intent, the parsed URI and a new
        // WebFallback.
        UrlOpener.open((Activity) view.getContext(), customTabsIntent, Uri.parse(url), new WebFallback());
    }
}
