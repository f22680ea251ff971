/*
 * Binds a row to a SettingItem that shows either a progress bar or a title text. While the item is
 * not enabled the bar is visible and the text GONE; once it is enabled they swap. Property changes
 * on the item in slot 0 set dirty bits, and executeBindings applies only the affected views. Bit
 * 0x8 from invalidateAll rebinds everything.
 */
package com.syterex.assistant.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syterex.assistant.ui.SettingItem;

public class ProgressBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final ProgressBar progressBar;
    private final TextView titleText;
    private final LinearLayout rootLayout;
    /**
     * Bit 0x1 marks a new item or all its properties, 0x2 is property 44 (visibility, mask 0xb),
     * 0x4 is property 46 (text, mask 0xd), and 0x8 is the full rebind.
     */
    private long dirtyFlags;
    private SettingItem viewModel;

    public ProgressBinding(DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 1);
        this.dirtyFlags = -1;
        Object[] bindings = mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.progressBar = (ProgressBar) bindings[1];
        this.progressBar.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns the full-rebind bit 0x8, which both masks 0xb and 0xd contain.
            this.dirtyFlags = 8;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeViewModel((SettingItem) object, fieldId);
    }

    /**
     * Returns true only for ids 0, 44 and 46; for example, id 46 sets 0x4, so only the title text
     * is rebound.
     */
    private boolean onChangeViewModel(SettingItem settingItem, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 44) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        } else if (fieldId != 46) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        }
    }

    public void setViewModel(SettingItem settingItem) {
        updateRegistration(0, settingItem);
        this.viewModel = settingItem;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        // Announces variable id 58, the id setVariable accepts.
        notifyPropertyChanged(58);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (58 != variableId) {
            return false;
        }
        setViewModel((SettingItem) variable);
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock so concurrent changes survive to the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        SettingItem viewModel = this.viewModel;
        String text = null;
        // 0 is View.VISIBLE, so the bar stays shown unless the item is enabled.
        int progressVisibility = 0;
        int textVisibility;
        if ((dirtyFlags & 0xfL) != 0L) {
            // A null item leaves the text null, which clears the title.
            if ((dirtyFlags & 0xdL) != 0L && viewModel != null) {
                text = viewModel.getText();
            }
            if ((dirtyFlags & 0xbL) != 0L) {
                // A null item counts as not enabled, so the bar shows and the text is GONE.
                boolean enabled = viewModel != null ? viewModel.isEnabled() : false;
                dirtyFlags |= enabled ? (0x20L | 0x80L) : (0x10L | 0x40L);
                // the text replaces the progress bar once the item is enabled
                textVisibility = enabled ? View.VISIBLE : View.GONE;
                if (enabled) {
                    progressVisibility = View.GONE;
                }
            } else {
                textVisibility = 0;
            }
        } else {
            textVisibility = 0;
        }
        if ((dirtyFlags & 0xbL) != 0L) {
            // Both visibilities are set under one mask so the bar and text always switch together.
            this.progressBar.setVisibility(progressVisibility);
            this.titleText.setVisibility(textVisibility);
        }
        if ((dirtyFlags & 0xdL) != 0L) {
            TextViewBindingAdapter.setText(this.titleText, text);
        }
    }
}
