/*
 * Backs one friend entry with a bindable name and the actions taken on its contact id through the
 * service. Inviting posts an event on the shared bus, and dismissing asks the assistant client
 * about a mutual friend for the id. Deleting first shows a yes/no dialog built from the context.
 * Only on yes does it remove the friend through the client, drop the contact from the locally
 * stored user data and return to the main activity.
 */
package com.syterex.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.BaseObservable;
import android.support.v7.app.AlertDialog;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.activity.MainActivity;
import com.syterex.assistant.model.InviteFriendEvent;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantUtils;

public class FriendViewModel extends BaseObservable
{
	private String name;
	private String contactId;
	private Context context;
	private VoiceCommandService service;

	public FriendViewModel(Context context, VoiceCommandService service, String contactId)
	{
		this.context = context;
		this.service = service;
		this.contactId = contactId;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		// The name notifies the binding only when it really changes, so repeated equal values
		// cause no refresh.
		if (!AssistantUtils.equalsNullSafe(this.name, name))
		{
			this.name = name;
			notifyPropertyChanged(BR.name);
		}
	}

	public void inviteFriend()
	{
		BusHolder.getBus().post(new InviteFriendEvent());
	}

	public void deleteFriend()
	{
		Resources resources = context.getResources();

		new AlertDialog.Builder(context)
				.setTitle(resources.getString(R.string.delete_friend))
				.setMessage(String.format(resources.getString(R.string.delete_friend_confirmation), getName()))
				.setPositiveButton(android.R.string.yes, (dialog, which) ->
				{
					// The friend is removed on the client side and from the local user data, so
					// the list shown on return no longer holds it.
					service.getAssistantClient().deleteFriend(contactId);
					service.getLocalDataStore().getData().user.deleteContact(contactId);

					Intent intent = new Intent(context, MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
					// MainActivity, so the deleted friend's screen is not left on the back stack.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				})
				.setNegativeButton(android.R.string.no, (dialog, which) -> {})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	public void dismissContact()
	{
		service.getAssistantClient().askMutualFriend(contactId);
	}
}
