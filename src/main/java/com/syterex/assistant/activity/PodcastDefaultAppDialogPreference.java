/*
 * Builds the choices for a default podcast app preference by keeping the installed apps whose name
 * is in a fixed set.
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

public class PodcastDefaultAppDialogPreference extends ItemListPreference
{
    public static final Set<String> PODCAST_APPS = new HashSet<>(Arrays.asList(
        "syterex.ipodcast",
        "com.ximalaya.ting.android",
        "fm.qingting.qtradio",
        "com.yibasan.lizhifm"
    ));

    public PodcastDefaultAppDialogPreference(final Context context)
    {
        super(context);
    }

    public PodcastDefaultAppDialogPreference(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Calls listApps with a null argument, then keeps only apps whose getAppName value exactly
     * equals one of the PODCAST_APPS strings.
     */
    @Override
    public List<AppItem> getItems()
    {
        final List<AppItem> items = new ArrayList<>();
        final List<AppItem> apps = InstalledAppIndex.listApps(getContext(), null);

        for (final AppItem app : apps)
        {
            if (PODCAST_APPS.contains(app.getAppName()))
            {
                items.add(app);
            }
        }

        return items;
    }
}
