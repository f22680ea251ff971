/*
 * Binds a phone sign-in form to a PhoneVerificationViewModel in both directions. The country
 * spinner and the phone, code and name fields are filled from the view model, and edits are
 * written back through inverse listeners. Two buttons forward clicks to the view model. Changes on
 * the view model set bits in dirtyFlags. executeBindings clears them, derives the send-code and
 * submit enabled states, the send-code label and the progress bar's visibility, and updates only
 * the matching views. Text watchers and click listeners are attached only on the full-rebind bit
 * 0x400.
 */
package com.syterex.assistant.binding;

import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.support.design.widget.CoordinatorLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.syterex.assistant.R;
import com.syterex.assistant.ui.PhoneVerificationViewModel;
import com.syterex.assistant.ui.ViewBindings;

public class SignInBinding extends ViewDataBinding implements OnClickListener.Listener {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // rootLayout has an id but no binding tag, so it lands in array slot 8 and keeps its tag.
        sViewsWithIds.put(R.id.rootLayout, 8);
    }

    public final Button submitButton;
    public final EditText phoneInput;
    public final EditText codeInput;
    public final EditText nameInput;
    public final CoordinatorLayout coordinatorLayout;
    private final LinearLayout formLayout;
    private final Spinner countrySpinner;
    private final Button sendCodeButton;
    private final ProgressBar progressBar;
    private final View.OnClickListener submitClickListener;
    private final View.OnClickListener sendCodeClickListener;
    /**
     * Writes the value ViewBindings.getSelectedValue reads from the spinner into the view model's
     * country code, and drops it when no view model is set.
     */
    private InverseBindingListener mViewModelCountryCodeAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String selectedValue = ViewBindings.getSelectedValue(SignInBinding.this.countrySpinner);
            PhoneVerificationViewModel viewModel = SignInBinding.this.viewModel;
            boolean hasViewModel = false;
            if (viewModel != null) {
                hasViewModel = true;
            }
            if (hasViewModel) {
                viewModel.setCountryCode(selectedValue);
            }
        }
    };
    /**
     * Edits in phoneInput go to the phone number. The two listeners below feed the verification
     * code from codeInput and the name from nameInput alike.
     */
    private InverseBindingListener mViewModelPhoneNumberandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(SignInBinding.this.phoneInput);
            PhoneVerificationViewModel viewModel = SignInBinding.this.viewModel;
            boolean hasViewModel = false;
            if (viewModel != null) {
                hasViewModel = true;
            }
            if (hasViewModel) {
                viewModel.setPhoneNumber(text);
            }
        }
    };
    private InverseBindingListener mViewModelVerificationCodeandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(SignInBinding.this.codeInput);
            PhoneVerificationViewModel viewModel = SignInBinding.this.viewModel;
            boolean hasViewModel = false;
            if (viewModel != null) {
                hasViewModel = true;
            }
            if (hasViewModel) {
                viewModel.setVerificationCode(text);
            }
        }
    };
    private InverseBindingListener mViewModelNameandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(SignInBinding.this.nameInput);
            PhoneVerificationViewModel viewModel = SignInBinding.this.viewModel;
            boolean hasViewModel = false;
            if (viewModel != null) {
                hasViewModel = true;
            }
            if (hasViewModel) {
                viewModel.setName(text);
            }
        }
    };
    /**
     * Bits 0x1 to 0x200 come from onChangeViewModel and 0x400 is the full rebind. Bits from 0x800
     * up are set only on the local copy in executeBindings, to record derived booleans within one
     * pass.
     */
    private long dirtyFlags;
    private PhoneVerificationViewModel viewModel;

    public SignInBinding(DataBindingComponent bindingComponent, View view) {
        super(bindingComponent, view, 1);
        this.dirtyFlags = -1;
        // The 9 entries are tagged views at 0 to 7 and the id-only coordinator layout at 8.
        Object[] bindings = mapBindings(bindingComponent, view, 9, sIncludes, sViewsWithIds);
        this.submitButton = (Button) bindings[6];
        this.submitButton.setTag(null);
        this.phoneInput = (EditText) bindings[2];
        this.phoneInput.setTag(null);
        this.codeInput = (EditText) bindings[3];
        this.codeInput.setTag(null);
        this.nameInput = (EditText) bindings[5];
        this.nameInput.setTag(null);
        this.formLayout = (LinearLayout) bindings[0];
        this.formLayout.setTag(null);
        this.countrySpinner = (Spinner) bindings[1];
        this.countrySpinner.setTag(null);
        this.sendCodeButton = (Button) bindings[4];
        this.sendCodeButton.setTag(null);
        this.progressBar = (ProgressBar) bindings[7];
        this.progressBar.setTag(null);
        this.coordinatorLayout = (CoordinatorLayout) bindings[8];
        setRootTag(view);
        // Source ids: 2 is attached to the submit button and 1 to the send-code button;
        // _internalCallbackOnClick dispatches on them.
        this.submitClickListener = new OnClickListener(this, 2);
        this.sendCodeClickListener = new OnClickListener(this, 1);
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
            // 1024 is 0x400, the full-rebind bit, which every mask in executeBindings contains.
            this.dirtyFlags = 1024;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangeViewModel((PhoneVerificationViewModel) object, fieldId);
    }

    /**
     * Each known id gets its own bit and returns true. Id 8 feeds phone text (0x405), 12 the
     * spinner (0x403), 56 code text (0x409) and 35 name text (0x481). Id 42 sets 0x10, found in
     * both 0x451 and 0x431, so it refreshes the send-code enabled state and label. Id 30 sets
     * 0x200, found in 0x701 and 0x601, so it refreshes submit enabled and the progress bar. Id 19
     * (0x100) touches only 0x701.
     */
    private boolean onChangeViewModel(PhoneVerificationViewModel phoneVerificationViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.dirtyFlags |= 1;
            }
            return true;
        } else if (fieldId == 12) {
            synchronized (this) {
                this.dirtyFlags |= 2;
            }
            return true;
        } else if (fieldId == 8) {
            synchronized (this) {
                this.dirtyFlags |= 4;
            }
            return true;
        } else if (fieldId == 56) {
            synchronized (this) {
                this.dirtyFlags |= 8;
            }
            return true;
        } else if (fieldId == 42) {
            synchronized (this) {
                this.dirtyFlags |= 16;
            }
            return true;
        } else if (fieldId == 9) {
            synchronized (this) {
                this.dirtyFlags |= 32;
            }
            return true;
        } else if (fieldId == 20) {
            synchronized (this) {
                this.dirtyFlags |= 64;
            }
            return true;
        } else if (fieldId == 35) {
            synchronized (this) {
                this.dirtyFlags |= 128;
            }
            return true;
        } else if (fieldId == 19) {
            synchronized (this) {
                this.dirtyFlags |= 256;
            }
            return true;
        } else if (fieldId != 30) {
            return false;
        } else {
            synchronized (this) {
                this.dirtyFlags |= 512;
            }
            return true;
        }
    }

    public void setViewModel(PhoneVerificationViewModel phoneVerificationViewModel) {
        updateRegistration(0, phoneVerificationViewModel);
        this.viewModel = phoneVerificationViewModel;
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
        setViewModel((PhoneVerificationViewModel) variable);
        return true;
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View view) {
        boolean hasViewModel = false;
        PhoneVerificationViewModel phoneVerificationViewModel;
        switch (sourceId) {
            case 1:
                phoneVerificationViewModel = this.viewModel;
                if (phoneVerificationViewModel != null) {
                    hasViewModel = true;
                }
                if (hasViewModel) {
                    phoneVerificationViewModel.startCountdown();
                    return;
                }
                return;
            case 2:
                phoneVerificationViewModel = this.viewModel;
                if (phoneVerificationViewModel != null) {
                    hasViewModel = true;
                }
                if (hasViewModel) {
                    phoneVerificationViewModel.sendCode();
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Snapshot and clear under the lock so changes made during the pass are kept for the
            // next one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        PhoneVerificationViewModel viewModel = this.viewModel;
        String phoneNumber;
        String verificationCode;
        String name;
        String countryCode;
        boolean submittable;
        boolean phoneValid;
        boolean countingDown;
        boolean loading;
        int progressVisibility;
        // 0x7ff is the union of all low bits; when none is set, nothing is read from the view
        // model.
        if ((dirtyFlags & 0x7ffL) != 0L) {
            verificationCode = (dirtyFlags & 0x409L) != 0L && viewModel != null ? viewModel.getVerificationCode() : null;
            countryCode = (dirtyFlags & 0x403L) != 0L && viewModel != null ? viewModel.getCountryCode() : null;
            phoneNumber = (dirtyFlags & 0x405L) != 0L && viewModel != null ? viewModel.getPhoneNumber() : null;
            if ((dirtyFlags & 0x701L) != 0L) {
                submittable = viewModel != null ? viewModel.isSubmittable() : false;
                // Bit 0x4000 records a true submittable so the loading check below runs only then.
                dirtyFlags |= submittable ? 0x4000L : 0x2000L;
            } else {
                submittable = false;
            }
            name = (dirtyFlags & 0x481L) != 0L && viewModel != null ? viewModel.getName() : null;
            if ((dirtyFlags & 0x451L) != 0L) {
                phoneValid = viewModel != null ? viewModel.isPhoneValid() : false;
                // Bit 0x1000 records a valid phone number so the countdown check below runs only
                // then.
                dirtyFlags |= phoneValid ? 0x1000L : 0x800L;
            } else {
                phoneValid = false;
            }
            if ((dirtyFlags & 0x431L) != 0L) {
                countingDown = viewModel != null ? viewModel.isCountingDown() : false;
                dirtyFlags |= countingDown ? 0x10000L : 0x8000L;
            } else {
                countingDown = false;
            }
            if ((dirtyFlags & 0x601L) != 0L) {
                loading = viewModel != null ? viewModel.isLoading() : false;
                dirtyFlags |= loading ? 0x40000L : 0x20000L;
                progressVisibility = loading ? View.VISIBLE : View.GONE;
            } else {
                loading = false;
                progressVisibility = 0;
            }
        } else {
            phoneNumber = null;
            verificationCode = null;
            name = null;
            countryCode = null;
            submittable = false;
            phoneValid = false;
            countingDown = false;
            loading = false;
            progressVisibility = 0;
        }
        // the send code button is enabled for a valid phone number while no countdown runs
        boolean sendCodeEnabled;
        if ((dirtyFlags & 0x1000L) != 0L) {
            if (viewModel != null) {
                // Read again because countingDown keeps its default false when mask 0x431 was not
                // hit; for example, id 20 alone sets 0x40 and 0x1000 but not 0x431.
                countingDown = viewModel.isCountingDown();
            }
            if ((dirtyFlags & 0x431L) != 0L) {
                dirtyFlags |= countingDown ? 0x10000L : 0x8000L;
            }
            sendCodeEnabled = !countingDown;
        } else {
            sendCodeEnabled = false;
        }
        // the submit button is enabled when the form is submittable and nothing is loading
        boolean notLoading;
        if ((dirtyFlags & 0x4000L) != 0L) {
            if (viewModel != null) {
                // Read again for the same reason: id 19 alone hits 0x701 but not 0x601, so loading
                // would still be its default.
                loading = viewModel.isLoading();
            }
            if ((dirtyFlags & 0x601L) != 0L) {
                dirtyFlags |= loading ? 0x40000L : 0x20000L;
            }
            notLoading = !loading;
        } else {
            notLoading = false;
        }
        long phoneValidFlags = dirtyFlags & 0x451L;
        // With a valid phone number and no countdown, the button is enabled; a running countdown,
        // an invalid number or an unhit 0x451 leaves it false.
        if (phoneValidFlags == 0L || !phoneValid) {
            sendCodeEnabled = false;
        }
        long submitFlags = dirtyFlags & 0x701L;
        // True only when 0x701 was hit, the form is submittable and nothing is loading;
        // submittable while loading gives false.
        boolean submitEnabled = submitFlags != 0L && submittable ? notLoading : false;
        // Bit 0x10000 is set only when countingDown was true, so the countdown text is read only
        // then.
        String sendCodeText = (dirtyFlags & 0x10000L) != 0L && viewModel != null ? viewModel.getCountdownText() : null;
        long countdownFlags = dirtyFlags & 0x431L;
        if (countdownFlags != 0L) {
            // With no countdown, the label falls back to the signin_sendcode string resource.
            if (!countingDown) {
                sendCodeText = this.sendCodeButton.getResources().getString(R.string.signin_sendcode);
            }
        } else {
            sendCodeText = null;
        }
        // The null before, on and after callbacks leave each text watcher reporting only through
        // its inverse listener.
        if ((dirtyFlags & 0x400L) != 0L) {
            this.submitButton.setOnClickListener(this.submitClickListener);
            TextViewBindingAdapter.BeforeTextChanged beforeTextChanged = null;
            TextViewBindingAdapter.OnTextChanged onTextChanged = null;
            TextViewBindingAdapter.AfterTextChanged afterTextChanged = null;
            TextViewBindingAdapter.setTextWatcher(this.phoneInput, beforeTextChanged, onTextChanged, afterTextChanged, this.mViewModelPhoneNumberandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.codeInput, beforeTextChanged, onTextChanged, afterTextChanged, this.mViewModelVerificationCodeandroidTextAttrChanged);
            TextViewBindingAdapter.setTextWatcher(this.nameInput, beforeTextChanged, onTextChanged, afterTextChanged, this.mViewModelNameandroidTextAttrChanged);
            this.sendCodeButton.setOnClickListener(this.sendCodeClickListener);
        }
        // Skipped when 0x701 was not hit, so the button keeps its last enabled state.
        if (submitFlags != 0L) {
            this.submitButton.setEnabled(submitEnabled);
        }
        if ((dirtyFlags & 0x405L) != 0L) {
            TextViewBindingAdapter.setText(this.phoneInput, phoneNumber);
        }
        if ((dirtyFlags & 0x409L) != 0L) {
            TextViewBindingAdapter.setText(this.codeInput, verificationCode);
        }
        if ((dirtyFlags & 0x481L) != 0L) {
            TextViewBindingAdapter.setText(this.nameInput, name);
        }
        if ((dirtyFlags & 0x403L) != 0L) {
            ViewBindings.bindSpinner(this.countrySpinner, countryCode, this.mViewModelCountryCodeAttrChanged);
        }
        if (countdownFlags != 0L) {
            TextViewBindingAdapter.setText(this.sendCodeButton, sendCodeText);
        }
        // Masked by 0x451 alone, so a change that hits only 0x431 updates the label but not the
        // enabled state.
        if (phoneValidFlags != 0L) {
            this.sendCodeButton.setEnabled(sendCodeEnabled);
        }
        if ((dirtyFlags & 0x601L) != 0L) {
            this.progressBar.setVisibility(progressVisibility);
        }
    }
}
