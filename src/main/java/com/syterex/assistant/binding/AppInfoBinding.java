/*
 * Binds an app-info screen to an AppInfoViewModel. setPresenter stores the model, registers it for
 * change callbacks in slot 0 and marks bit 0x1 dirty, and later property changes from the model
 * reach onChangePresenter through onFieldChange. executeBindings() takes and clears the dirty bits
 * under the lock, then writes the version name into versionText. On the full pass (bit 0x4) it
 * also attaches the click listener to checkUpdateButton. A click goes through
 * _internalCallbackOnClick to presenter.refresh(), and is skipped when no presenter is set.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.ui.AppInfoViewModel;

public class AppInfoBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    
    public final TextView appNameText;
    private final TextView versionText;
    private final Button checkUpdateButton;


    private AppInfoViewModel presenter;
    public final CoordinatorLayout rootLayout;
    private final View.OnClickListener clickListener;

    /**
     * Starting at -1 sets every bit, so hasPendingBindings() reports pending work even before invalidateAll narrows
     * it to 0x4.
     */
    private long dirtyFlags = -1;

    static {
        sViewsWithIds = new SparseIntArray();
        // Places the view with id textAppName in slot 3 of the array returned by mapBindings,
        // which the constructor then reads as appNameText.
        sViewsWithIds.put(R.id.textAppName, 3);
    }

    public AppInfoBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // One observed slot, matching localFieldId 0 in onFieldChange(int, Object, int).
        super(bindingComponent, root, 1);
        // Asks for 4 view slots; slots 0 to 2 have their tags cleared once they are read below.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.versionText = (TextView)bindings[1];
        this.versionText.setTag(null);
        this.checkUpdateButton = (Button)bindings[2];
        this.checkUpdateButton.setTag(null);
        this.rootLayout = (CoordinatorLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.appNameText = (TextView)bindings[3];
        setRootTag(root);
        // Source id 1 comes back as sourceId in _internalCallbackOnClick, which ignores it because
        // this is the only click listener.
        this.clickListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Sets the flags to 0x4, so the first executeBindings() does the full pass and attaches
        // clickListener.
        invalidateAll();
    }

    /**
     * Returns true while any dirty bit is still waiting for executeBindings().
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    
    public void invalidateAll() {
        synchronized (this) {
            // 0x4 replaces any other pending bits, and the 0x7 mask in executeBindings() covers
            // it, so a full pass also rewrites the version text.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    private boolean onChangePresenter(AppInfoViewModel presenter, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 57) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        // Any other field id is not watched, so no rebind follows.
        return false;
    }

    @Override
    
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // presenter
        AppInfoViewModel presenter = this.presenter;
        // presenter.refresh()
        boolean presenterJavaLangObjectNull = (presenter) != (null);

        if (presenterJavaLangObjectNull) {

            presenter.refresh();
        }
    }
    public void setPresenter(AppInfoViewModel presenter) {
        // Slot 0 is the one onFieldChange checks, so later property changes from this model are
        // routed to onChangePresenter.
        this.updateRegistration(0, presenter);
        this.presenter = presenter;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // 58 is the same variable id that setVariable(int, Object) accepts.
        notifyPropertyChanged(58);
        super.requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (58 == variableId) {
            setPresenter((AppInfoViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePresenter((AppInfoViewModel) object, fieldId);
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // presenter != null ? presenter.versionName : null
        String presenterVersionName = null;
        // presenter
        AppInfoViewModel presenter = this.presenter;

        // Any of the three bits means the version name may be stale; with a null presenter it
        // stays null, and null is what setText receives.
        if ((dirtyFlags & 0x7L) != 0) {
            if ((presenter) != (null)) {
                // read presenter.versionName
                presenterVersionName = presenter.getVersionName();
            }
        }

        if ((dirtyFlags & 0x7L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.versionText, presenterVersionName);
        }
        // The listener is attached only on the full pass, because it does not depend on which
        // presenter is set.
        if ((dirtyFlags & 0x4L) != 0) {
            this.checkUpdateButton.setOnClickListener(clickListener);
        }
    }
}
