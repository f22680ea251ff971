/*
 * Lists and indexes installed apps by their trimmed labels. listApps is a static one-shot listing
 * of non-system apps, plus any system apps named in the filter set. An instance keeps a
 * label-to-package map of non-system apps only, rebuilt by refresh(). refresh() must run before
 * any lookup because the map starts null. findLabel resolves an app name against that map by
 * exact, prefix, substring and suffix match, plus one fixed alias.
 */
package com.syterex.assistant.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.syterex.assistant.ui.AppItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstalledAppIndex {

    private static final String TAG = AssistantLog.tagFor(InstalledAppIndex.class);
    /**
     * These are compared exactly with installed labels, so matching media apps come first in
     * suggestions.
     */
    private static final HashSet<String> MEDIA_APP_NAMES = new HashSet<String>(Arrays.asList("YouTube", "Podcast Assist",
            "Audible", "Kindle", "Spotify", "Sonos", "虾米音乐", "网易云音乐", "QQ音乐", "酷狗音乐", "豆瓣FM", "喜马拉雅FM", "蜻蜓FM", "荔枝FM"));

    public static List<AppItem> listApps(Context context, Set<String> appFilterSet) {
        List<ApplicationInfo> packages =
                context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        List<AppItem> apps = new ArrayList<AppItem>();
        for (ApplicationInfo appInfo : packages) {
            String label = context.getPackageManager().getApplicationLabel(appInfo).toString().trim();
            // Updated system apps count as system apps here too.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                // system apps are listed only when they are in the filter set
                if (appFilterSet != null && appFilterSet.contains(appInfo.packageName)) {
                    apps.add(new AppItem(label, appInfo.packageName, context.getPackageManager().getApplicationIcon(appInfo)));
                }
            } else {
                apps.add(new AppItem(label, appInfo.packageName, context.getPackageManager().getApplicationIcon(appInfo)));
            }
        }

        return apps;
    }

    private Context context;
    private HashMap<String, String> labelToPackage;

    public InstalledAppIndex(Context c) {
        context = c;
    }

    private HashMap<String, String> buildLabelIndex() {
        HashMap<String, String> newLabelToPackage = new HashMap<String, String>();
        List<ApplicationInfo> packages =
                context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo appInfo : packages) {
            String label = context.getPackageManager().getApplicationLabel(appInfo).toString().trim();
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                continue;
            }
            // When two apps share a label, the first package seen is kept.
            if (!newLabelToPackage.containsKey(label)) {
                newLabelToPackage.put(label, appInfo.packageName);
            }
        }
        return newLabelToPackage;
    }

    public String getPackageForLabel(String label) {
        return labelToPackage.get(label);
    }

    /**
     * Media app labels come first, then labels containing ideographs, each group in HashMap order.
     * When there are more than count entries, the result is a subList view of the first count.
     */
    public Collection<String> getSuggestedLabels(int count) {
        List<String> suggestions = new ArrayList<String>();
        for (String label : labelToPackage.keySet()) {
            if (MEDIA_APP_NAMES.contains(label)) {
                suggestions.add(label);
            }
        }
        for (String label : labelToPackage.keySet()) {
            if (AssistantUtils.containsIdeograph(label)) {
                suggestions.add(label);
            }
        }
        if (suggestions.size() <= count) {
            return suggestions;
        } else {
            return suggestions.subList(0, count);
        }
    }

    public void refresh() {
        labelToPackage = buildLabelIndex();
    }

    /**
     * This is a linear reverse lookup that returns the first label whose package matches, or null.
     */
    public String getLabelForPackage(String packageName) {
        for (Map.Entry<String, String> e : labelToPackage.entrySet()) {
            if (e.getValue().equals(packageName)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Matches are tried from strictest to loosest and the first hit is returned. Among several
     * hits at one stage, HashMap order decides.
     */
    public String findLabel(String appName) {
        if (TextUtils.isEmpty(appName)) {
            return null;
        }
        if (labelToPackage.containsKey(appName)) {
            return appName;
        }
        for (String label : labelToPackage.keySet()) {
            if (label.startsWith(appName)) {
                return label;
            }
        }
        for (String label : labelToPackage.keySet()) {
            if (label.contains(appName)) {
                return label;
            }
        }
        // Example: "Spotify Music" gives the suffix "sic". Names shorter than three characters use
        // the whole name, which the contains pass has already tried.
        String suffix = appName.substring(Math.max(0, appName.length() - 3), appName.length());
        for (String label : labelToPackage.keySet()) {
            if (label.endsWith(suffix)) {
                return label;
            }
        }
        // This fixed alias is checked last. The Chinese name maps to the "Podcast Assist" label
        // only when that app is in the map.
        if (appName.equals("播客助手") && labelToPackage.containsKey("Podcast Assist")) {
            return "Podcast Assist";
        }
        return null;
    }
}
