/*
 * Lists AppItem rows with the app_item layout and binds each item to the appItem variable.
 * Selection and clicks come from SelectableAdapter.
 */
package com.syterex.assistant.ui;

import android.databinding.ViewDataBinding;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;

import java.util.List;

public class AppAdapter extends SelectableAdapter<AppItem> {

    public AppAdapter(List<AppItem> items) {
        super(items, R.layout.app_item);
    }

    @Override
    void bindItem(ViewDataBinding binding, AppItem item) {
        binding.setVariable(BR.appItem, item);
    }
}
