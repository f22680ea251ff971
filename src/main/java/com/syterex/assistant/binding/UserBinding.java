/*
 * Binds a User and a SignOutViewModel to a profile panel. When the user is signed in, the grid
 * with the name and id shows and the signed-out layout is GONE; when the user is not signed in,
 * the reverse holds. The view model sits in observable slot 0, but the user is stored without a
 * registration, so only setUser marks the user bit. executeBindings reads and clears the dirty
 * mask under the object lock. A full rebind also attaches two click listeners: avatar clicks go to
 * showSignOutDialog and support clicks go to openSupport.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.model.User;
import com.syterex.assistant.ui.SignOutViewModel;

public class UserBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener  {
    private static final int AVATAR_CLICK = 1;
    private static final int SUPPORT_CLICK = 2;

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Two views have ids but no binding expressions. mapBindings puts them at indexes 7 and 8, and
     * their tags are left untouched below.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.podcastimage, 7);
        sViewsWithIds.put(R.id.frameSetting, 8);
    }
    // views
    public final TextView name;
    public final ImageView avatar;
    public final FrameLayout settingsFrame;
    private final LinearLayout root;
    private final GridLayout signedInGrid;
    private final LinearLayout signedOutLayout;
    private final Button supportButton;
    public final ImageView podcastImage;
    public final TextView userId;
    // variables
    private SignOutViewModel listener;
    private User user;
    // listeners
    private final android.view.View.OnClickListener avatarAndroidViewViewOnClickListenerImpl;
    private final android.view.View.OnClickListener supportAndroidViewViewOnClickListenerImpl;

    public UserBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Reserves one observable slot, which setListener uses for the view model.
        super(bindingComponent, root, 1);
        // Collects nine views at indexes fixed by the layout; the casts below depend on that
        // order.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.name = (TextView) bindings[2];
        this.name.setTag(null);
        this.avatar = (ImageView) bindings[4];
        this.avatar.setTag(null);
        this.settingsFrame = (FrameLayout) bindings[8];
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        this.signedInGrid = (GridLayout) bindings[1];
        this.signedInGrid.setTag(null);
        this.signedOutLayout = (LinearLayout) bindings[5];
        this.signedOutLayout.setTag(null);
        this.supportButton = (Button) bindings[6];
        this.supportButton.setTag(null);
        this.podcastImage = (ImageView) bindings[7];
        this.userId = (TextView) bindings[3];
        this.userId.setTag(null);
        setRootTag(root);
        // listeners
        avatarAndroidViewViewOnClickListenerImpl = new android.databinding.generated.callback.OnClickListener(this, AVATAR_CLICK);
        supportAndroidViewViewOnClickListenerImpl = new android.databinding.generated.callback.OnClickListener(this, SUPPORT_CLICK);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x4 is in both masks that executeBindings tests (0x6 and 0x4), so a full rebind
            // sets both texts, both visibilities and both click listeners.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch(variableId) {
            case 58 :
                setListener((SignOutViewModel) variable);
                return true;
            case 54 :
                setUser((User) variable);
                return true;
        }
        return false;
    }

    public void setListener(SignOutViewModel Listener) {
        updateRegistration(0, Listener);
        this.listener = Listener;
        synchronized(this) {
            // executeBindings tests only 0x6 and 0x4, so bit 0x1 updates no view. The click
            // callback reads the listener field directly.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(58);
        super.requestRebind();
    }
    public void setUser(User User) {
        // Because the user has no observable registration, views follow it only when this setter,
        // or invalidateAll, requests a rebind.
        this.user = User;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(54);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeListener((SignOutViewModel) object, fieldId);
    }

    private boolean onChangeListener(SignOutViewModel listener, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SignOutViewModel Listener = this.listener;
        User user = this.user;
        int signedInGridVisibility = 0;
        int signedOutLayoutVisibility = 0;
        java.lang.String userName = null;
        java.lang.String userUserId = null;
        boolean userIsSignedIn = false;

        // Example: setUser gives 0x2 and invalidateAll gives 0x4, and both pass the 0x6 test. A
        // null user leaves the name and id null and userIsSignedIn false, so the signed-out layout
        // shows.
        if ((dirtyFlags & 0x6L) != 0) {
            if(user!=null) {
                userName = user.getName();
                userIsSignedIn = user.getIsSignedIn();
                userUserId = user.getUserId();
            }
            if ((dirtyFlags & 0x6L) != 0) {
                if(userIsSignedIn) {
                    dirtyFlags |= 0x10L;
                    dirtyFlags |= 0x40L;
                } else {
                    dirtyFlags |= 0x8L;
                    dirtyFlags |= 0x20L;
                }
            }
            // The two visibilities are always opposite, so after each pass exactly one of the grid
            // and the signed-out layout is VISIBLE.
            signedInGridVisibility = (userIsSignedIn) ? (View.VISIBLE) : (View.GONE);
            signedOutLayoutVisibility = (userIsSignedIn) ? (View.GONE) : (View.VISIBLE);
        }

        if ((dirtyFlags & 0x6L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.name, userName);
            this.signedInGrid.setVisibility(signedInGridVisibility);
            this.signedOutLayout.setVisibility(signedOutLayoutVisibility);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.userId, userUserId);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Click listeners are attached only when bit 0x4 is set, and the constructor's
            // invalidateAll sets that bit once.
            this.avatar.setOnClickListener(this.avatarAndroidViewViewOnClickListenerImpl);
            this.supportButton.setOnClickListener(this.supportAndroidViewViewOnClickListenerImpl);
        }
    }

    /**
     * sourceId tells the avatar (AVATAR_CLICK) apart from the support button (SUPPORT_CLICK).
     * Either click does nothing while no listener is set.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        boolean listenerJavaLangObjectNull = false;
        switch(sourceId) {
            case AVATAR_CLICK: {
                SignOutViewModel listener = this.listener;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.showSignOutDialog();
                }
                break;
            }
            case SUPPORT_CLICK: {
                SignOutViewModel listener = this.listener;
                listenerJavaLangObjectNull = (listener) != (null);
                if (listenerJavaLangObjectNull) {
                    listener.openSupport();
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
