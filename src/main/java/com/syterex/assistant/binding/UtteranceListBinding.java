/*
 * Binds an Utterance to a layout that shows the spoken sentence and a RecyclerView of cards whose
 * adapter comes from the utterance. The utterance is not observed, so the views change only after
 * setUtterance or invalidateAll sets a dirty bit and a rebind runs. executeBindings reads and
 * clears the mask under the object lock, then sets the adapter, the list visibility and the text
 * together.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syterex.assistant.model.Utterance;

public class UtteranceListBinding extends ViewDataBinding  {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    public final RecyclerView cardList;
    private final LinearLayout container;
    public final TextView spokenSentence;
    // variables
    private Utterance utterance;

    public UtteranceListBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // With no observable slots reserved, onFieldChange has nothing to handle and returns
        // false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.cardList = (RecyclerView) bindings[2];
        this.cardList.setTag(null);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.spokenSentence = (TextView) bindings[1];
        this.spokenSentence.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x2 and setUtterance's bit 0x1 both fall in the single mask 0x3, so either one
            // refreshes all three bindings.
            mDirtyFlags = 0x2L;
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
            case 55 :
                setUtterance((Utterance) variable);
                return true;
        }
        return false;
    }

    public void setUtterance(Utterance Utterance) {
        this.utterance = Utterance;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(55);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        RecyclerView.Adapter utteranceCardAdapter = null;
        java.lang.String utteranceSpokenSentence = null;
        boolean utteranceHasCard = false;
        int androidDatabindingViewGONEAndroidDatabindingViewVISIBLE = 0;
        Utterance utterance = this.utterance;

        if ((dirtyFlags & 0x3L) != 0) {
            // A null utterance gives a null adapter, null text and no card, so the list is hidden.
            if(utterance!=null) {
                utteranceCardAdapter = utterance.getCardAdapter();
                utteranceHasCard = utterance.getHasCard();
                utteranceSpokenSentence = utterance.getSpokenSentence();
            }
            if ((dirtyFlags & 0x3L) != 0) {
                dirtyFlags |= utteranceHasCard ? 0x8L : 0x4L;
            }
            // The list is shown only when the utterance reports a card; the starting value 0 is
            // View.VISIBLE.
            if (!utteranceHasCard) {
                androidDatabindingViewGONEAndroidDatabindingViewVISIBLE = View.GONE;
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {
            // The adapter is set on every pass that runs, even when the same utterance is set
            // again.
            this.cardList.setAdapter(utteranceCardAdapter);
            this.cardList.setVisibility(androidDatabindingViewGONEAndroidDatabindingViewVISIBLE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.spokenSentence, utteranceSpokenSentence);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
