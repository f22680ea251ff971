/*
 * Binds a screen with a message list to a CallViewModel and the Contact it returns. The contact's
 * relation chooses the frame's background colour and which floating buttons show. The view model's
 * muted flag and elapsed seconds drive a status text. Slot 0 observes the view model and slot 1
 * the contact, and executeBindings re-registers slot 1 on each pass that touches the contact.
 * Changes from either object set bits in dirtyFlags, and executeBindings clears them and updates
 * only the affected views. The list, refresh layout and ripple views are exposed without bindings.
 */
package com.syterex.assistant.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.adapters.ViewBindingAdapter;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.ui.CallViewModel;

public class MessageListBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Views that carry an id but no binding tag go to array slots 4 to 7; this is why those
        // fields are not given setTag(null).
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.swiperefresh, 4);
        sViewsWithIds.put(R.id.messageList, 5);
        sViewsWithIds.put(R.id.rippleLayout, 6);
        sViewsWithIds.put(R.id.rippleButton, 7);
    }

    public final FloatingActionButton fabAdd;
    public final RecyclerView messageList;
    public final FloatingActionButton fabMessage;
    public final ImageButton rippleButton;
    public final RelativeLayout rippleLayout;
    public final SwipeRefreshLayout swipeRefresh;
    private final FrameLayout contentFrame;
    private final TextView statusText;
    private CallViewModel contactViewModel;
    /**
     * Bit 0x1 marks a new view model or all its properties. Bits 0x2, 0x4 and 0x8 come from single
     * view model properties, with 0x2 also set by a whole-contact change. Bit 0x10 comes from
     * contact property 40, and 0x20 is the full rebind. Higher bits are set only on the local copy
     * in executeBindings.
     */
    private long dirtyFlags;

    public MessageListBinding(DataBindingComponent bindingComponent, View view) {
        // Two observable slots: the view model and its contact.
        super(bindingComponent, view, 2);
        this.dirtyFlags = -1;
        // The 8 entries are tagged views at 0 to 3 and id-only views at 4 to 7.
        Object[] bindings = mapBindings(bindingComponent, view, 8, sIncludes, sViewsWithIds);
        this.fabAdd = (FloatingActionButton) bindings[2];
        this.fabAdd.setTag(null);
        this.contentFrame = (FrameLayout) bindings[0];
        this.contentFrame.setTag(null);
        this.statusText = (TextView) bindings[3];
        this.statusText.setTag(null);
        this.messageList = (RecyclerView) bindings[5];
        this.fabMessage = (FloatingActionButton) bindings[1];
        this.fabMessage.setTag(null);
        this.rippleButton = (ImageButton) bindings[7];
        this.rippleLayout = (RelativeLayout) bindings[6];
        this.swipeRefresh = (SwipeRefreshLayout) bindings[4];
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
            // 0x20 is the full-rebind bit, and every mask in executeBindings includes it.
            this.dirtyFlags = 32;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 holds the view model from setViewModel, and slot 1 the contact registered during
        // executeBindings.
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((CallViewModel) object, fieldId);
            case 1:
                return onChangeContact((Contact) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * Id 10 sets 0x2, which only mask 0x33 (background and buttons) contains. Id 43 sets 0x4,
     * which only 0x25 (status visibility) contains. Id 17 sets 0x8, which only 0x29 (elapsed text)
     * contains. Other ids return false.
     */
    private boolean onChangeViewModel(CallViewModel callViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 10) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        } else if (fieldId == 43) {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        } else if (fieldId != 17) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            return true;
        }
    }

    /**
     * A whole-contact change (id 0) shares bit 0x2 with view model id 10, and id 40 sets 0x10;
     * both fall in mask 0x33 and so refresh the relation-driven views.
     */
    private boolean onChangeContact(Contact contact, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        } else if (fieldId != 40) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 16;
            }
            return true;
        }
    }

    public void setViewModel(CallViewModel callViewModel) {
        updateRegistration(0, callViewModel);
        this.contactViewModel = callViewModel;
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
        setViewModel((CallViewModel) variable);
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock, so changes during the pass are kept for the next
            // one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        CallViewModel viewModel = this.contactViewModel;
        int messageVisibility = 0;
        int statusVisibility;
        int backgroundColor;
        int addVisibility;
        boolean mutual;
        boolean notRegistered;
        String elapsedText;
        // each bit of dirtyFlags marks a bound property that changed since the last pass
        if ((dirtyFlags & 0x3fL) != 0L) {
            if ((dirtyFlags & 0x25L) != 0L) {
                // A null view model counts as not muted, so the status text turns INVISIBLE and
                // keeps its space.
                boolean muted = viewModel != null ? viewModel.isMuted() : false;
                dirtyFlags |= muted ? 0x2000L : 0x1000L;
                statusVisibility = muted ? View.VISIBLE : View.INVISIBLE;
            } else {
                statusVisibility = 0;
            }
            if ((dirtyFlags & 0x33L) != 0L) {
                Contact contact = viewModel != null ? viewModel.getContact() : null;
                // Re-registers slot 1 with whichever contact the view model now returns, so
                // changes on that contact reach onChangeContact.
                updateRegistration(1, contact);
                // A null contact gives relation 0. Relation 3 gives the mutual background with the
                // add button GONE. Relation 0 gives the not-registered background with the add
                // button VISIBLE. Any other value, such as 1, gives the not-registered background
                // with the add button GONE.
                int relation = contact != null ? contact.getRelation() : 0;
                mutual = relation == 3;
                notRegistered = relation == 0;
                dirtyFlags |= mutual ? (0x800L | 0x8000L) : (0x400L | 0x4000L);
                dirtyFlags |= notRegistered ? 0x200L : 0x100L;
                backgroundColor = mutual
                        ? getColorFromResource(contentFrame, R.color.colorMutualBackground)
                        : getColorFromResource(contentFrame, R.color.colorNotRegisteredBackground);
                addVisibility = notRegistered ? View.VISIBLE : View.GONE;
            } else {
                notRegistered = false;
                backgroundColor = 0;
                addVisibility = 0;
                mutual = false;
            }
            if ((dirtyFlags & 0x29L) != 0L) {
                // DateUtils.formatElapsedTime gives MM:SS or H:MM:SS: 75 seconds gives 01:15, and
                // a null view model shows 00:00.
                elapsedText = DateUtils.formatElapsedTime(viewModel != null ? viewModel.getElapsedSeconds() : 0);
            } else {
                elapsedText = null;
            }
        } else {
            statusVisibility = 0;
            backgroundColor = 0;
            addVisibility = 0;
            mutual = false;
            notRegistered = false;
            elapsedText = null;
        }
        if ((dirtyFlags & 0x33L) != 0L) {
            // messageVisibility starts at 0, which is View.VISIBLE, so the message button shows
            // for relation 3 or 0 and is GONE for any other relation.
            boolean showMessage = mutual || notRegistered;
            dirtyFlags |= showMessage ? 0x80L : 0x40L;
            if (!showMessage) {
                messageVisibility = View.GONE;
            }
        }
        if ((dirtyFlags & 0x33L) != 0L) {
            this.fabAdd.setVisibility(addVisibility);
            // The colour int is wrapped in a drawable before being set as the frame's background.
            ViewBindingAdapter.setBackground(this.contentFrame, Converters.convertColorToDrawable(backgroundColor));
            this.fabMessage.setVisibility(messageVisibility);
        }
        if ((dirtyFlags & 0x25L) != 0L) {
            // The same statusText gets the muted visibility here and the elapsed text below, under
            // separate masks.
            this.statusText.setVisibility(statusVisibility);
        }
        if ((dirtyFlags & 0x29L) != 0L) {
            TextViewBindingAdapter.setText(this.statusText, elapsedText);
        }
    }
}
