/*
 * Offers the sign-out and support actions of a settings screen. The stored app data is fetched
 * once at construction. Confirming the sign-out dialog clears its user, saves the store and opens
 * the sign-in activity; declining does nothing.
 */
package com.syterex.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.BaseObservable;
import android.support.v7.app.AlertDialog;

import com.syterex.assistant.R;
import com.syterex.assistant.activity.SignInActivity;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantUtils;

public class SignOutViewModel extends BaseObservable
{
	private Context context;
	private AppData appData;
	private VoiceCommandService service;

	public SignOutViewModel(VoiceCommandService service, Context context)
	{
		this.context = context;
		this.service = service;
		appData = this.service.getLocalDataStore().getData();
	}

	public void showSignOutDialog()
	{
		Resources resources = context.getResources();

		new AlertDialog.Builder(context)
				.setTitle(resources.getString(R.string.signout_title))
				.setMessage(resources.getString(R.string.signout_message))
				.setPositiveButton(android.R.string.yes, (dialog, which) ->
				{
					// The user is cleared before saving, so the stored data no longer holds the
					// signed-in user once sign-in opens.
					appData.user.clear();
					service.getLocalDataStore().saveData();

					// The intent carries no flags, so the current activities stay below sign-in on
					// the back stack.
					Intent intent = new Intent(context, SignInActivity.class);
					context.startActivity(intent);
				})
				.setNegativeButton(android.R.string.no, (dialog, which) -> {})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	public void openSupport()
	{
		AssistantUtils.openSupport(context);
	}
}
