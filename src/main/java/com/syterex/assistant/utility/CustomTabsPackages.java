/*
 * Picks the package to open Custom Tabs with by asking the PackageManager which activities handle
 * a web link and which of those also answer the Custom Tabs service action.
 */
package com.syterex.assistant.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Finds a browser that supports Custom Tabs.
 */
public class CustomTabsPackages {
    /**
     * Returns the default browser's package when it supports Custom Tabs, otherwise the first
     * browser that does, or null when none does.
     */
    public static String findPackage(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        // The URL only serves to match browsers; it is never opened.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        ResolveInfo defaultInfo = pm.resolveActivity(viewIntent, 0);
        // When no default browser is set, the resolved package may not be among the browsers, so
        // the loop falls back to the first supporting one.
        String defaultPackage = defaultInfo != null && defaultInfo.activityInfo != null
                ? defaultInfo.activityInfo.packageName : null;

        String firstPackage = null;
        List<ResolveInfo> browsers = pm.queryIntentActivities(viewIntent, 0);
        for (ResolveInfo info : browsers) {
            String packageName = info.activityInfo.packageName;
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(packageName);
            // Browsers without a service for the Custom Tabs connection action are skipped.
            if (pm.resolveService(serviceIntent, 0) == null) {
                continue;
            }
            if (packageName.equals(defaultPackage)) {
                return packageName;
            }
            // Keeps the earliest match in query order, but scanning goes on in case the default
            // comes later.
            if (firstPackage == null) {
                firstPackage = packageName;
            }
        }
        return firstPackage;
    }
}
