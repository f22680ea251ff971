/*
 * Holds a call screen's bindable state (connected, muted, elapsed seconds) and times it with a
 * main-thread Handler. startCall resets the counter, marks the call connected and muted, hands the
 * contact to the service and queues the first tick one second later. Each tick queues the next, so
 * the count runs until stopCall drops every queued message. stopCall then queues the end message
 * one second later, which finishes the capture on the service and clears connected.
 */
package com.syterex.assistant.ui;

import android.databinding.BaseObservable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syterex.assistant.BR;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.service.VoiceCommandService;

public class CallViewModel extends BaseObservable
{
	private boolean connected, muted;
	private int elapsedSeconds;

	// what 0: one-second tick of the elapsed time, what 1: end of the call
	private final Handler ticker = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
				{
					setElapsedSeconds(elapsedSeconds + 1);
					// Each tick queues the next one, so the seconds keep counting until the queue
					// is emptied.
					ticker.sendEmptyMessageDelayed(0, 1000);
					break;
				}
				case 1:
				{
					service.finishCapture();
					setConnected(false);
					break;
				}
			}
		}
	};

	private Contact contact;
	private VoiceCommandService service;

	public CallViewModel(VoiceCommandService service, Contact contact)
	{
		this.service = service;
		this.contact = contact;
	}

	public void setElapsedSeconds(int elapsedSeconds)
	{
		// Only a real change notifies, so setting the same value twice does not refresh the
		// binding.
		if (this.elapsedSeconds != elapsedSeconds)
		{
			this.elapsedSeconds = elapsedSeconds;
			notifyPropertyChanged(17);
		}
	}

	public void setConnected(boolean connected)
	{
		if (this.connected != connected)
		{
			this.connected = connected;
			notifyPropertyChanged(BR.connected);
		}
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void setMuted(boolean muted)
	{
		if (this.muted != muted)
		{
			this.muted = muted;
			notifyPropertyChanged(BR.muted);
		}
	}

	public boolean isMuted()
	{
		return muted;
	}

	public int getElapsedSeconds()
	{
		return elapsedSeconds;
	}

	public Contact getContact()
	{
		return contact;
	}

	public void startCall()
	{
		setElapsedSeconds(0);
		setMuted(true);
		setConnected(true);
		service.setPendingContact(contact);
		ticker.sendEmptyMessageDelayed(0, 1000);
	}

	public void stopCall()
	{
		// Clearing all pending messages first ends the tick chain, so the elapsed time stays at
		// the value it had when the call stopped.
		ticker.removeCallbacksAndMessages(null);
		ticker.sendEmptyMessageDelayed(1, 1000);
		setMuted(false);
	}
}
