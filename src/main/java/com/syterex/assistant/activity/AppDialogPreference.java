/*
 * Preference whose dialog lists installed apps and stores the chosen ones as a string set. When
 * the dialog is bound, it loads apps from InstalledAppIndex without the excluded packages, marks
 * those whose name is in selectedPackages as enabled, sorts them by sort key and shows them in a
 * RecyclerView. On a positive close, the enabled items are written back. Reading and writing the
 * stored set happens only on API 24 (N) or newer; on older versions the selection starts empty and
 * is never saved.
 */
package com.syterex.assistant.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.syterex.assistant.R;
import com.syterex.assistant.ui.AppAdapter;
import com.syterex.assistant.ui.AppItem;
import com.syterex.assistant.utility.InstalledAppIndex;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppDialogPreference extends DialogPreference {

    /**
     * Packages left out of the app list; the same set is also returned as the default value and
     * used as the fallback when nothing is stored.
     */
    public static final Set<String> excludedPackages = new HashSet<String>(
            Arrays.asList("com.android.incallui", // In-call UI
                          "com.android.calendar", // Calendar
                          "com.android.mms", // SMS Messages
                          "com.android.contacts", // Contacts
                          "com.tencent.mm") // WeChat
    );

    private RecyclerView recyclerView;
    private Set<String> selectedPackages;
    private List<AppItem> apps;
    private AppAdapter adapter;

    public AppDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.selectedPackages = new HashSet<String>();
        setDialogLayoutResource(R.layout.pref_dialog_app);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        this.recyclerView = (RecyclerView)view.findViewById(R.id.appList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this.getContext(), LinearLayoutManager.VERTICAL);
        this.recyclerView.addItemDecoration(dividerItemDecoration);

        // The list is rebuilt on every dialog open, so enabled flags come only from
        // selectedPackages below.
        this.apps = InstalledAppIndex.listApps(this.getContext(), excludedPackages);

        if (this.shouldPersist() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Work on a copy; the set held by the preferences must not be modified
            selectedPackages = new HashSet<String>(this.getPersistedStringSet(excludedPackages));
        }

        for (AppItem item : this.apps) {
            // Matches on getAppName, the same value saved in onDialogClosed, so stored entries and
            // items must use the same string.
            if (this.selectedPackages.contains(item.getAppName())) {
                item.setEnabled(true);
            }

            // Each item's key is refreshed before the sort below compares them.
            item.updateSortKey();
        }
        
        Collections.sort(this.apps, (AppItem lhs, AppItem rhs) -> {
                return lhs.getSortKey().compareTo(rhs.getSortKey());
        });

        this.adapter = new AppAdapter(this.apps);
        this.recyclerView.setAdapter(adapter);

        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Rebuilt from scratch so unchecked apps drop out; for example, with items A, B and C
            // where only A and C are enabled, the stored set becomes {A, C}.
            this.selectedPackages.clear();
            for (AppItem item : this.apps) {
                if (item.isEnabled()) {
                    this.selectedPackages.add(item.getAppName());
                }
            }

            this.persistStringSet(selectedPackages);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return excludedPackages;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Below API 24 nothing is restored, and selectedPackages keeps the empty set from the
        // constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (restorePersistedValue) {
                // Restore existing state
                this.selectedPackages = this.getPersistedStringSet(excludedPackages);
            } else {
                // Set default state from the XML attribute
                this.selectedPackages = (Set<String>) defaultValue;
                this.persistStringSet(selectedPackages);
            }
        }
    }
}
