/*
 * Binds a two-field form to a CommandViewModel. The presenter's keyword fills userIdEdit and its
 * label fills aliasEdit, and edits flow back through two inverse listeners that call setKeyword
 * and setLabel. setPresenter registers the model in slot 0 and marks 0x1; property changes 8 and
 * 35 mark 0x2 and 0x4, so only the matching text is rewritten. executeBindings() snapshots and
 * clears the flags under the lock. On the full pass (0x8) it also installs both text watchers and
 * the submit click listener, which calls presenter.submit() when a presenter is set.
 */
package com.syterex.assistant.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syterex.assistant.ui.CommandViewModel;

public class CredentialsBinding extends ViewDataBinding implements android.databinding.generated.callback.OnClickListener.Listener {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    
    public final EditText userIdEdit;
    public final EditText aliasEdit;
    private final Button submitButton;


    private CommandViewModel presenter;
    private final LinearLayout rootLayout;
    private final View.OnClickListener clickListener;

    /**
     * Starts with every bit set, so hasPendingBindings() reports pending work until the first executeBindings() runs.
     */
    private long dirtyFlags = -1;
    
    public CredentialsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        // Asks for 4 view slots: the root in 0, the two edit fields in 1 and 2, and the submit
        // button in 3.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.userIdEdit = (EditText)bindings[1];
        this.userIdEdit.setTag(null);
        this.aliasEdit = (EditText)bindings[2];
        this.aliasEdit.setTag(null);
        this.rootLayout = (LinearLayout)bindings[0];
        this.rootLayout.setTag(null);
        this.submitButton = (Button)bindings[3];
        this.submitButton.setTag(null);
        setRootTag(root);
        this.clickListener = new android.databinding.generated.callback.OnClickListener(this, 1);
        // Sets 0x8, so the first executeBindings() also installs the watchers and the click
        // listener.
        invalidateAll();
    }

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
            // Every mask in executeBindings() includes 0x8, so a full pass rewrites both texts.
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    /**
     * Each known fieldId sets its own bit, so executeBindings() refreshes only the text that depends on it.
     * Unknown ids return false and leave the flags unchanged.
     */
    private boolean onChangePresenter(CommandViewModel presenter, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 35) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // presenter
        CommandViewModel presenter = this.presenter;
        // presenter.submit()
        boolean presenterJavaLangObjectNull = (presenter) != (null);

        if (presenterJavaLangObjectNull) {

            // submit() is called only when a presenter is set; a click with none does nothing.
            presenter.submit();
        }
    }
    public void setPresenter(CommandViewModel presenter) {
        // Slot 0 is the one onFieldChange checks, so later property changes from this model reach
        // onChangePresenter.
        this.updateRegistration(0, presenter);
        this.presenter = presenter;
        synchronized(this) {
            // 0x1 is in both text masks, 0xb and 0xd, so a new presenter refreshes both fields.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(58);
        super.requestRebind();
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (58 == variableId) {
            setPresenter((CommandViewModel) variable);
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
                return onChangePresenter((CommandViewModel) object, fieldId);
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
        String presenterKeyword = null;
        String presenterLabel = null;
        // presenter
        CommandViewModel presenter = this.presenter;
        // presenter.keyword
        String presenterKeyword1 = null;
        // presenter.label
        String presenterLabel1 = null;

        if ((dirtyFlags & 0xfL) != 0) {


                // 0xb is 0x1, 0x2 and 0x8. Worked case: property 8 sets 0x2; 0x2 & 0xb is non-zero
                // and 0x2 & 0xd is zero, so only the keyword is read again and only userIdEdit is
                // rewritten.
                if ((dirtyFlags & 0xbL) != 0) {

                        if ((presenter) != (null)) {
                                // read presenter.keyword
                                presenterKeyword1 = presenter.getKeyword();
                        }
                }
                // 0xd is 0x1, 0x4 and 0x8, so property 35 (bit 0x4) reads only the label again.
                if ((dirtyFlags & 0xdL) != 0) {

                        if ((presenter) != (null)) {
                                // read presenter.label
                                presenterLabel1 = presenter.getLabel();
                        }
                }
        }
        // The copy and the setText below use the same mask, so an unread keyword is never written
        // as null.
        if ((dirtyFlags & 0xbL) != 0) {
                presenterKeyword = presenterKeyword1;
        }
        if ((dirtyFlags & 0xdL) != 0) {
                presenterLabel = presenterLabel1;
        }

        if ((dirtyFlags & 0xbL) != 0) {
            // The keyword goes into userIdEdit. With no presenter it becomes null.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.userIdEdit, presenterKeyword);
        }
        if ((dirtyFlags & 0x8L) != 0) {
            // Only the inverse listener is supplied, so each edit of userIdEdit calls
            // userIdWatcher and nothing else.
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.userIdEdit, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, userIdWatcher);
            android.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.aliasEdit, (android.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (android.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, aliasWatcher);
            // The click listener is attached only on the full pass; it reads the current presenter
            // at click time rather than capturing one.
            this.submitButton.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // The label, the alias the friend is saved under, goes into aliasEdit.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.aliasEdit, presenterLabel);
        }
    }
    /**
     * Instance initializers run right after super(...), so this watcher exists before the
     * constructor's invalidateAll. The edited text is dropped when no presenter is set.
     */
    private android.databinding.InverseBindingListener userIdWatcher = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the edited text back to presenter.keyword
            java.lang.String userIdEditText = android.databinding.adapters.TextViewBindingAdapter.getTextString(userIdEdit);
            // presenter
            com.syterex.assistant.ui.CommandViewModel presenter = com.syterex.assistant.binding.CredentialsBinding.this.presenter;
            // presenter != null
            boolean presenterJavaLangObjectNull = false;



            presenterJavaLangObjectNull = (presenter) != (null);
            if (presenterJavaLangObjectNull) {


                presenter.setKeyword(userIdEditText);
            }
        }
    };
    /**
     * Same pattern as userIdWatcher, but it feeds presenter.setLabel from aliasEdit.
     */
    private android.databinding.InverseBindingListener aliasWatcher = new android.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // writes the edited text back to presenter.label
            java.lang.String aliasEditText = android.databinding.adapters.TextViewBindingAdapter.getTextString(aliasEdit);
            // presenter
            com.syterex.assistant.ui.CommandViewModel presenter = com.syterex.assistant.binding.CredentialsBinding.this.presenter;
            // presenter != null
            boolean presenterJavaLangObjectNull = false;



            presenterJavaLangObjectNull = (presenter) != (null);
            if (presenterJavaLangObjectNull) {


                presenter.setLabel(aliasEditText);
            }
        }
    };
}
