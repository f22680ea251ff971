/*
 * Binds one list row to an AppItem: the item's icon goes to an ImageView, its package name to a
 * TextView and its enabled state to a CheckBox, and ticking the box writes the state back through
 * setEnabled. Property changes on the item arrive through onFieldChange, which sets bits in
 * dirtyFlags and asks for a rebind. executeBindings then takes and clears those bits and updates
 * only the views whose masks they hit. Bit 0x10, set by invalidateAll, rebinds every view and
 * attaches the checkbox listener.
 */
package com.syterex.assistant.binding;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.CompoundButtonBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syterex.assistant.ui.AppItem;
import com.syterex.assistant.ui.ViewBindings;

public class CheckRowBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private final CheckBox checkBox;
    public final ImageView iconImage;
    private final LinearLayout rootLayout;
    private final TextView labelText;
    /**
     * Inverse binding for the checkbox: it reads the current checked state and pushes it into the
     * bound item, and drops the change when no item is set.
     */
    private InverseBindingListener checkedListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean isChecked = CheckRowBinding.this.checkBox.isChecked();
            AppItem appItem = CheckRowBinding.this.viewModel;
            boolean hasViewModel = false;
            if (appItem != null) {
                hasViewModel = true;
            }
            if (hasViewModel) {
                appItem.setEnabled(isChecked);
            }
        }
    };
    /**
     * Pending-update bits: 0x1 for a new item or all its properties, 0x2, 0x4 and 0x8 for single
     * properties, 0x10 for a full rebind; the constructor's -1 is overwritten by invalidateAll.
     */
    private long dirtyFlags;
    private AppItem viewModel;

    public CheckRowBinding(DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 1);
        this.dirtyFlags = -1;
        // Collects the 4 tagged views into an array by tag index, so the indexes below must match
        // the layout's tags.
        Object[] bindings = mapBindings(bindingComponent, view, 4, sIncludes, sViewsWithIds);
        this.iconImage = (ImageView) bindings[2];
        this.iconImage.setTag(null);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.checkBox = (CheckBox) bindings[1];
        this.checkBox.setTag(null);
        this.labelText = (TextView) bindings[3];
        this.labelText.setTag(null);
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
            // Assigns rather than ORs, so any partial bits give way to the full-rebind bit 0x10,
            // which every mask in executeBindings includes.
            this.dirtyFlags = 16;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeViewModel((AppItem) object, fieldId);
    }

    /**
     * Maps an item property id to its own bit and returns true to schedule a rebind; an unknown id
     * returns false. For example, id 25 sets 0x4, which only mask 0x15 contains, so only the icon
     * is rebound. Id 41 (0x2) reaches only the checkbox through 0x13, and id 4 (0x8) reaches only
     * the label through 0x19.
     */
    private boolean onChangeViewModel(AppItem appItem, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 41) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        } else if (fieldId == 25) {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        } else if (fieldId != 4) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            return true;
        }
    }

    public void setViewModel(AppItem appItem) {
        // Moves the change listener in slot 0 from the old item to the new one, so later property
        // changes reach onFieldChange.
        updateRegistration(0, appItem);
        this.viewModel = appItem;
        synchronized (this) {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only variable id 3 is accepted, the same id setViewModel announces; a value that is not
        // an AppItem throws ClassCastException.
        if (3 != variableId) {
            return false;
        }
        setViewModel((AppItem) variable);
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock, so changes arriving during this pass set fresh
            // bits for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        boolean enabled = false;
        AppItem viewModel = this.viewModel;
        String packageName;
        Drawable icon;
        if ((dirtyFlags & 0x1fL) != 0L) {
            // With no item, enabled stays false and icon and package name stay null, so the row is
            // cleared.
            if ((dirtyFlags & 0x13L) != 0L && viewModel != null) {
                enabled = viewModel.isEnabled();
            }
            icon = (dirtyFlags & 0x15L) != 0L && viewModel != null ? viewModel.getIcon() : null;
            packageName = (dirtyFlags & 0x19L) != 0L && viewModel != null ? viewModel.getPackageName() : null;
        } else {
            packageName = null;
            icon = null;
        }
        if ((dirtyFlags & 0x15L) != 0L) {
            ViewBindings.setImageFromDrawable(this.iconImage, icon);
        }
        if ((dirtyFlags & 0x13L) != 0L) {
            CompoundButtonBindingAdapter.setChecked(this.checkBox, enabled);
        }
        // the check listener is attached only on the initial full binding
        if ((dirtyFlags & 0x10L) != 0L) {
            CompoundButtonBindingAdapter.setListeners(this.checkBox, (CompoundButton.OnCheckedChangeListener) null, this.checkedListener);
        }
        if ((dirtyFlags & 0x19L) != 0L) {
            TextViewBindingAdapter.setText(this.labelText, packageName);
        }
    }
}
