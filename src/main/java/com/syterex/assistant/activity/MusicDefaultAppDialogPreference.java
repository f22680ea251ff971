/*
 * Builds the choices for a default music app preference by querying installed apps and keeping
 * those that match a fixed set or a package-name substring.
 */
package com.syterex.assistant.activity;

import android.content.Context;
import android.util.AttributeSet;

import com.syterex.assistant.ui.AppItem;
import com.syterex.assistant.utility.InstalledAppIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MusicDefaultAppDialogPreference extends ItemListPreference
{
    /**
     * These identifiers are used both to query installed apps and to filter the result.
     */
    public static final Set<String> MUSIC_APPS = new HashSet<>(Arrays.asList(
        "com.miui.player",
        "fm.xiami.main",
        "com.kugou.android",
        "com.tencent.qqmusic"
    ));

    public MusicDefaultAppDialogPreference(final Context context)
    {
        super(context);
    }

    public MusicDefaultAppDialogPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Keeps an app when its app name is one of MUSIC_APPS or its package name contains a fixed
     * substring; the same set is also passed to listApps.
     */
    @Override
    public List<AppItem> getItems()
    {
        final List<AppItem> items = new ArrayList<>();
        final List<AppItem> apps = InstalledAppIndex.listApps(getContext(), MUSIC_APPS);

        for (final AppItem app : apps)
        {
            if (MUSIC_APPS.contains(app.getAppName()) ||
                app.getPackageName().contains("音乐"))
            {
                items.add(app);
            }
        }

        return items;
    }
}
