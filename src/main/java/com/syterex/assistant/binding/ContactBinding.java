/*
 * Binds a Contact to a grid item that shows an alias, a last name, a formatted last-update day, an
 * unheard-message badge and a background color chosen by the relation value. The contact lives in
 * observable slot 0. setContact and changes to its properties set bits in a dirty mask.
 * executeBindings reads and clears that mask under the object lock, derives the display values,
 * then updates only the views whose bits are set. A null contact shows defaults: time 0, a count
 * of 0 with an invisible badge, and relation 0, which selects colorNotRegisteredBackground.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.ui.ViewBindings;
import com.syterex.assistant.utility.DateFormatter;

public class ContactBinding extends ViewDataBinding  {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    public final LinearLayout layout;
    public final TextView alias;
    private final GridLayout background;
    private final TextView lastName;
    private final CardView badge;
    public final TextView unheardCount;
    public final TextView lastUpdated;
    // variables
    private Contact contact;

    public ContactBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Collects seven views at indexes fixed by the layout; every cast below depends on that
        // order.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.layout = (LinearLayout) bindings[1];
        this.layout.setTag(null);
        this.alias = (TextView) bindings[3];
        this.alias.setTag(null);
        this.background = (GridLayout) bindings[0];
        this.background.setTag(null);
        this.lastName = (TextView) bindings[2];
        this.lastName.setTag(null);
        this.badge = (CardView) bindings[5];
        this.badge.setTag(null);
        this.unheardCount = (TextView) bindings[6];
        this.unheardCount.setTag(null);
        this.lastUpdated = (TextView) bindings[4];
        this.lastUpdated.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x40 is in every mask that executeBindings tests (0x51, 0x49, 0x61, 0x45 and
            // 0x43), so a full rebind refreshes every bound view.
            mDirtyFlags = 0x40L;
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
            case 10 :
                setContact((Contact) variable);
                return true;
        }
        return false;
    }

    public void setContact(Contact Contact) {
        updateRegistration(0, Contact);
        this.contact = Contact;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeContact((Contact) object, fieldId);
    }

    // Marks the dirty bit that belongs to the changed property of the contact.
    private boolean onChangeContact(Contact contact, int fieldId) {
        // Field id 0 means the whole contact changed. It sets 0x1, the same bit as a new contact,
        // and all five masks include 0x1.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        // Each other id sets one bit that reaches one group of views: 40 sets 0x2 (background), 1
        // sets 0x4 (letter tile and alias), 32 sets 0x8 (last name), 31 sets 0x10 (last-updated
        // text) and 52 sets 0x20 (badge and count). Unknown ids return false and change nothing.
        if (fieldId == 40) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
                return true;
            }
        }
        if (fieldId == 1) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
                return true;
            }
        }
        if (fieldId == 32) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
                return true;
            }
        }
        if (fieldId == 31) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
                return true;
            }
        }
        if (fieldId == 52) {
            synchronized(this) {
                mDirtyFlags |= 0x20L;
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
        java.lang.String contactLastname = null;
        java.lang.String contactAlias = null;
        int contactRelationCommonDataBindingInfoMutualViewColorColorMutualBackgroundViewColorColorNotRegisteredBackground = 0;
        int contactUnHeardMessageCountIntContactUnHeardMessageCountInt0AndroidDatabindingViewINVISIBLE = 0;
        java.lang.String contactUnHeardMessageCountString = null;
        java.lang.String lastUpdatedString = null;
        Contact contact = this.contact;

        // 0x7f is the union of all six property bits and the full-rebind bit. Example: an alias
        // change gives 0x4, which passes only 0x45, so only the letter tile and the alias text are
        // reset.
        if ((dirtyFlags & 0x7fL) != 0) {
            if ((dirtyFlags & 0x51L) != 0) {
                // A null contact yields time 0, and that 0 is still passed to the formatter, so
                // the text is not left blank.
                long contactLastUpdateTime = contact != null ? contact.getLastUpdateTime() : 0L;
                // The root view supplies the Context that the day formatter needs.
                lastUpdatedString = DateFormatter.formatDay(getRoot().getContext(), contactLastUpdateTime);
            }
            if ((dirtyFlags & 0x49L) != 0) {
                if(contact!=null) {
                    contactLastname = contact.getLastname();
                }
            }
            if ((dirtyFlags & 0x61L) != 0) {
                int contactUnHeardMessageCount = 0;
                if(contact!=null) {
                    contactUnHeardMessageCount = contact.getUnHeardMessageCount();
                }
                // Only a count above zero shows the badge. Zero or a negative count makes it
                // INVISIBLE, so it keeps its space in the layout. The number text is still set in
                // that case; for example, 0 gives "0".
                boolean contactUnHeardMessageCountInt0 = (contactUnHeardMessageCount) > (0);
                contactUnHeardMessageCountString = Integer.toString(contactUnHeardMessageCount);
                if((dirtyFlags & 0x61L) != 0) {
                    dirtyFlags |= contactUnHeardMessageCountInt0 ? 0x100L : 0x80L;
                }
                contactUnHeardMessageCountIntContactUnHeardMessageCountInt0AndroidDatabindingViewINVISIBLE = contactUnHeardMessageCountInt0 ? View.VISIBLE : View.INVISIBLE;
            }
            if ((dirtyFlags & 0x45L) != 0) {
                if(contact!=null) {
                    contactAlias = contact.getAlias();
                }
            }
            if ((dirtyFlags & 0x43L) != 0) {
                int contactRelation = contact != null ? contact.getRelation() : 0;
                // Relation value 3 selects colorMutualBackground. Any other value, including the 0
                // used for a null contact, selects colorNotRegisteredBackground.
                boolean contactRelationCommonDataBindingInfoMutual = (contactRelation) == (3);
                if((dirtyFlags & 0x43L) != 0) {
                    dirtyFlags |= contactRelationCommonDataBindingInfoMutual ? 0x400L : 0x200L;
                }
                if(contactRelationCommonDataBindingInfoMutual) {
                    // The color is resolved through the background view at bind time and converted
                    // to a drawable when it is applied below.
                    contactRelationCommonDataBindingInfoMutualViewColorColorMutualBackgroundViewColorColorNotRegisteredBackground = getColorFromResource(this.background, R.color.colorMutualBackground);
                } else {
                    contactRelationCommonDataBindingInfoMutualViewColorColorMutualBackgroundViewColorColorNotRegisteredBackground = getColorFromResource(this.background, R.color.colorNotRegisteredBackground);
                }
            }
        }

        if ((dirtyFlags & 0x45L) != 0) {
            // The alias drives both the letter tile on the inner layout and the alias text, so
            // both share mask 0x45.
            ViewBindings.setLetterTile(this.layout, contactAlias);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.alias, contactAlias);
        }
        if ((dirtyFlags & 0x43L) != 0) {
            android.databinding.adapters.ViewBindingAdapter.setBackground(this.background, android.databinding.adapters.Converters.convertColorToDrawable(contactRelationCommonDataBindingInfoMutualViewColorColorMutualBackgroundViewColorColorNotRegisteredBackground));
        }
        if ((dirtyFlags & 0x49L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.lastName, contactLastname);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            this.badge.setVisibility(contactUnHeardMessageCountIntContactUnHeardMessageCountInt0AndroidDatabindingViewINVISIBLE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.unheardCount, contactUnHeardMessageCountString);
        }
        if ((dirtyFlags & 0x51L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.lastUpdated, lastUpdatedString);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
