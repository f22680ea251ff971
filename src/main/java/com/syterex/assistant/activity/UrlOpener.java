/*
 * Opens a URI in a Custom Tabs package found by CustomTabsPackages and pins the intent to that
 * package. When no package is found it uses the fallback, and with no fallback it does nothing.
 */
package com.syterex.assistant.activity;

import android.app.Activity;
import android.net.Uri;

import com.syterex.assistant.utility.CustomTabsPackages;

public class UrlOpener {
    public interface Fallback {
        public void open(Activity activity, Uri uri);
    }

    public static void open(Activity activity, android.support.customtabs.CustomTabsIntent customTabsIntent, Uri uri, Fallback fallback) {
        String packageName = CustomTabsPackages.findPackage(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.open(activity, uri);
            }
        } else {
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }
}
