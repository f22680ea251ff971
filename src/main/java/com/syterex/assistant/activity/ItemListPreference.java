/*
 * List preference whose choices come from the subclass's getItems, read again each time the dialog
 * view is built. onCreateDialogView turns the items into entries (package names) and entry values
 * (app names). It then fills a single-choice ListView and checks the row matching the stored
 * value. The adapter it attaches is created empty.
 */
package com.syterex.assistant.activity;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syterex.assistant.ui.AppItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListPreference extends ListPreference {

    private List<AppItem> items;

    public ItemListPreference(Context context) {
        super(context);
    }

    public ItemListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ListAdapter createAdapter() {
        return new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_singlechoice);
    }

    /**
     * entries and entryValues walk items in the same order, so index i in one array pairs with
     * index i in the other.
     */
    private CharSequence[] entries() {
        List<String> entries = new ArrayList<String>();

        for (AppItem item : items) {
            entries.add(item.getPackageName());
        }

        return entries.toArray(new CharSequence[0]);
    }

    private CharSequence[] entryValues() {
        List<String> entryValues = new ArrayList<String>();

        for (AppItem item : items) {
            entryValues.add(item.getAppName());
        }

        return entryValues.toArray(new CharSequence[0]);
    }

    abstract protected List<AppItem> getItems();

    @Override
    protected View onCreateDialogView() {
        // Items must be loaded first, because entries and entryValues both iterate this field.
        items = getItems();
        ListView view = new ListView(getContext());
        view.setAdapter(createAdapter());
        setEntries(entries());
        setEntryValues(entryValues());
        view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // findIndexOfValue gives -1 when the stored value is not among the entry values, as when
        // that item is no longer listed.
        view.setItemChecked(findIndexOfValue(getValue()), true);
        return view;
    }
}
