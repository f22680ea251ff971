/*
 * Binds a Card to a clickable card view. The view shows the title, the description, two extra
 * lines read under the keys "line2" and "line3", and an image loaded from a URI. The card and a
 * CardActions listener sit in observable slots 0 and 1. Setters and property changes set bits in a
 * dirty mask, and executeBindings takes and clears that mask under the object lock, then updates
 * only the flagged views. A click on the inner container passes the clicked view and the card's
 * URL to openInCustomTab, but only when both the card and the listener are set.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syterex.assistant.model.Card;
import com.syterex.assistant.ui.CardActions;
import com.syterex.assistant.ui.ViewBindings;

public class CardBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final CardView cardView;
    private final LinearLayout container;
    public final TextView description;
    public final TextView line2;
    public final TextView line3;
    public final ImageView image;
    public final TextView title;
    // variables
    private CardActions listener;
    private Card card;
    // listeners
    private final android.view.View.OnClickListener containerAndroidViewViewOnClickListenerImpl1;

    public CardBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Reserves two observable slots: 0 for the card and 1 for the listener.
        super(bindingComponent, root, 2);
        // Collects seven views at indexes fixed by the layout; the casts below depend on that
        // order.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.description = (TextView) bindings[4];
        this.description.setTag(null);
        this.line2 = (TextView) bindings[5];
        this.line2.setTag(null);
        this.line3 = (TextView) bindings[6];
        this.line3.setTag(null);
        this.image = (ImageView) bindings[2];
        this.image.setTag(null);
        this.title = (TextView) bindings[3];
        this.title.setTag(null);
        this.cardView = (CardView) bindings[0];
        this.cardView.setTag(null);
        this.container = (LinearLayout) bindings[1];
        this.container.setTag(null);
        setRootTag(root);
        // listeners
        containerAndroidViewViewOnClickListenerImpl1 = new android.databinding.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x20 is in every mask that executeBindings tests. A full rebind therefore
            // refreshes every text view and the image. It also attaches the container's click
            // listener, which no other bit does.
            mDirtyFlags = 0x20L;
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
                setListener((CardActions) variable);
                return true;
            case 7 :
                setCard((Card) variable);
                return true;
        }
        return false;
    }

    public void setListener(CardActions Listener) {
        updateRegistration(1, Listener);
        this.listener = Listener;
        synchronized(this) {
            // No mask in executeBindings contains bit 0x2, so a new listener changes no view. The
            // click handler reads this field directly when a click happens.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(58);
        super.requestRebind();
    }
    public void setCard(Card Card) {
        updateRegistration(0, Card);
        this.card = Card;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeCard((Card) object, fieldId);
            case 1:
                return onChangeListener((CardActions) object, fieldId);
            default:
                return false;
        }
    }

    /**
     * For the listener, only a whole-object change (field id 0) is tracked; it sets bit 0x2.
     */
    private boolean onChangeListener(CardActions listener, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x2L;
                return true;
            }
        }
        return false;
    }

    // Marks the dirty bit that belongs to the changed property of the card.
    private boolean onChangeCard(Card card, int fieldId) {
        // Field id 0 means every property changed. It sets 0x1, the same bit as a new card, and
        // every card mask contains 0x1.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        // Each other recognised id sets one bit: 27 sets 0x4 (image), 48 sets 0x8 (title) and 14
        // sets 0x10 (description). line2 and line3 have no property bit of their own, so their
        // mask 0x21 passes only on 0x1 or on a full rebind.
        if (fieldId == 27) {
            synchronized(this) {
                mDirtyFlags |= 0x4L;
                return true;
            }
        }
        if (fieldId == 48) {
            synchronized(this) {
                mDirtyFlags |= 0x8L;
                return true;
            }
        }
        if (fieldId == 14) {
            synchronized(this) {
                mDirtyFlags |= 0x10L;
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
        Card card = this.card;
        CardActions listener = this.listener;
        java.lang.String cardImageUri = null;
        java.lang.String cardGetExtraValueLine3 = null;
        java.lang.String cardGetExtraValueLine2 = null;
        java.lang.String cardTitle = null;
        java.lang.String cardDescription = null;

        // 0x3d is the union of the card bits 0x1, 0x4, 0x8 and 0x10 with the full-rebind bit 0x20.
        // Example: a description change alone gives 0x10, which passes only 0x31, so only the
        // description text is reset.
        if ((dirtyFlags & 0x3dL) != 0) {
            if ((dirtyFlags & 0x29L) != 0) {
                if(card!=null) {
                    cardTitle = card.getTitle();
                }
            }
            if ((dirtyFlags & 0x21L) != 0) {
                if(card!=null) {
                    // Both extra lines come from lookups by key on the same card, so they are
                    // always refreshed together under mask 0x21.
                    cardGetExtraValueLine3 = card.getExtraValue("line3");
                    cardGetExtraValueLine2 = card.getExtraValue("line2");
                }
            }
            if ((dirtyFlags & 0x25L) != 0) {
                if(card!=null) {
                    cardImageUri = card.getImageUri();
                }
            }
            if ((dirtyFlags & 0x31L) != 0) {
                if(card!=null) {
                    cardDescription = card.getDescription();
                }
            }
        }

        if ((dirtyFlags & 0x31L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.description, cardDescription);
        }
        if ((dirtyFlags & 0x21L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.line2, cardGetExtraValueLine2);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.line3, cardGetExtraValueLine3);
        }
        if ((dirtyFlags & 0x25L) != 0) {
            ViewBindings.setImageFromUrl(this.image, cardImageUri);
        }
        if ((dirtyFlags & 0x29L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.title, cardTitle);
        }
        // The click listener is attached only when bit 0x20 is set, and the constructor's
        // invalidateAll sets that bit once.
        if ((dirtyFlags & 0x20L) != 0) {
            this.container.setOnClickListener(this.containerAndroidViewViewOnClickListenerImpl1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        CardActions Listener = this.listener;
        Card card = this.card;
        // Each flag is true when its object is present. A click with no card or no listener does
        // nothing.
        boolean listenerJavaLangObjectNull = (Listener) != (null);
        boolean cardJavaLangObjectNull = (card) != (null);
        if (listenerJavaLangObjectNull && cardJavaLangObjectNull) {
            // The URL is read when the click happens, so it comes from the current card, not the
            // card bound at the last rebind.
            Listener.openInCustomTab(callbackArg_0, card.getUrl());
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
