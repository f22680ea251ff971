/*
 * Drives phone-number sign-in through a PhoneVerificationViewModel bound to the layout and given
 * the voice service. Bus events report when a verification code was sent and when the account was
 * created. The view model is serialized into the saved state and restored, so an in-progress
 * sign-in survives recreation, and onServiceReady reuses it rather than making a new one. On
 * success the new user is stored, the service is set up for it and the screen closes; errors show
 * a message and cancel the code countdown.
 */
package com.syterex.assistant.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.syterex.assistant.R;
import com.syterex.assistant.binding.SignInBinding;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.SendVerificationCodeCompletedEvent;
import com.syterex.assistant.model.UserCreatedEvent;
import com.syterex.assistant.ui.PhoneVerificationViewModel;
import com.syterex.assistant.utility.AssistantLog;
import com.squareup.otto.Subscribe;

public class SignInActivity extends VoiceServiceActivity
{
    private static final String TAG = AssistantLog.tagFor(SignInActivity.class);

    private SignInBinding binding;
    private CoordinatorLayout rootLayout;
    private PhoneVerificationViewModel viewModel;

    @Override
    protected void onServiceReady()
    {
        // Reuses a view model already restored from saved state, if any, and only attaches the
        // current service to it.
        if (viewModel == null)
        {
            viewModel = new PhoneVerificationViewModel();
        }

        viewModel.setService(service);
        binding.setViewModel(viewModel);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_signin);
        rootLayout = (CoordinatorLayout)binding.getRoot().findViewById(R.id.rootLayout);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        viewModel = (PhoneVerificationViewModel)savedInstanceState.getSerializable("vm");
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("vm", viewModel);
    }

    @Keep
    @Subscribe
    public void onSendVerificationCodeCompleted(final SendVerificationCodeCompletedEvent event)
    {
        if (TextUtils.isEmpty(event.error))
        {
            AppUpdater.showSnackbar(R.string.signin_codesent, rootLayout);
        }
        else
        {
            // Error code 1 shows the bad-phone message, and any other code shows the generic
            // server error.
            AppUpdater.showSnackbar(
                (event.code == 1) ? R.string.signin_badphone : R.string.server_error,
                rootLayout);
            viewModel.cancelCountdown();
        }
    }

    @Keep
    @Subscribe
    public void onUserCreated(final UserCreatedEvent event)
    {
        if (TextUtils.isEmpty(event.error))
        {
            final AppData appData = service.getLocalDataStore().getData();

            // The user record is saved before initUser, scheduleBackgroundJobs and refreshContacts
            // run.
            appData.user.setUserId(event.userId);
            appData.user.setName(viewModel.getName());
            appData.user.setSecurityToken(event.securityToken);
            appData.user.addContact(event.friends);
            service.getLocalDataStore().saveData();

            service.initUser();
            service.scheduleBackgroundJobs();
            service.refreshContacts();

            finish();
        }
        else
        {
            int messageId = R.string.server_error;

            // Code 1 keeps the generic server-error snackbar and code 2 shows the bad verification
            // code message. Any other code shows a dialog with the error text instead and returns,
            // cancelling the countdown only when OK is pressed.
            switch (event.code)
            {
                case 1:
                    break;
                case 2:
                    messageId = R.string.signin_badverificationcode;
                    break;
                default:
                    new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.server_error_title))
                        .setMessage(String.format(getString(R.string.server_error_format), event.error))
                        .setNeutralButton(android.R.string.ok,
                            (dialog, which) -> viewModel.cancelCountdown())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                    return;
            }

            AppUpdater.showSnackbar(messageId, rootLayout);
            viewModel.cancelCountdown();
        }
    }
}
