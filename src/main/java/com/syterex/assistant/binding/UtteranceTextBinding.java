/*
 * Shows the text of an utterance's best transcript in a single TextView. The utterance is not
 * observed. setUtterance or invalidateAll sets a dirty bit, and executeBindings reads and clears
 * the mask under the object lock before it writes the text.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syterex.assistant.model.Transcript;
import com.syterex.assistant.model.Utterance;

public class UtteranceTextBinding extends ViewDataBinding  {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final LinearLayout container;
    public final TextView text;
    // variables
    private Utterance utterance;

    public UtteranceTextBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // No observable slots are reserved, so onFieldChange returns false for every call.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds);
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.text = (TextView) bindings[1];
        this.text.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
            // This bit (0x2) and setUtterance's bit (0x1) both fall in the one mask 0x3, so either
            // one leads to the text being set.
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
        Transcript utteranceBestResult = null;
        java.lang.String utteranceBestResultText = null;
        Utterance utterance = this.utterance;

        if ((dirtyFlags & 0x3L) != 0) {
            // A null utterance and a null best result both leave the text null, and that null is
            // still written to the view.
            if(utterance!=null) {
                utteranceBestResult = utterance.getBestResult();
            }
            if (utteranceBestResult != null) {
                // The text is read from a field of the transcript at bind time, so later edits to
                // that field appear only after the next rebind.
                utteranceBestResultText = utteranceBestResult.text;
            }
        }

        if ((dirtyFlags & 0x3L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.text, utteranceBestResultText);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
