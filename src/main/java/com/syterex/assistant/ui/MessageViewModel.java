/*
 * Presents one voice message as a list row, with bindable icon, download flag and playback
 * progress. It listens to the message's local file property, so the flag and icon follow the file
 * appearing or going away. dispose must be called to remove that listener. A click downloads the
 * message when there is no local file, and otherwise starts or stops playback through the given
 * AudioPlayer. Progress is kept in milliseconds relative to the message's start point within the
 * audio file.
 */
package com.syterex.assistant.ui;

import android.databinding.BaseObservable;
import android.databinding.Observable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.syterex.assistant.BR;
import com.syterex.assistant.R;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.utility.AssistantLog;

public class MessageViewModel extends BaseObservable
{
	private static final String TAG = AssistantLog.tagFor(MessageViewModel.class);

	private Message message;
	private AudioPlayer player;
	private int progress, iconResId = R.drawable.play_circle_outline;
	private boolean downloaded, playing;

	private final Observable.OnPropertyChangedCallback propertyCallback = new Observable.OnPropertyChangedCallback()
	{
		@Override
		public void onPropertyChanged(Observable sender, int id)
		{
			// The cast holds because the constructor registers this callback only on the message.
			Message message = (Message) sender;

			if (id == BR.localFile)
			{
				setDownloaded(message.getLocalFile() != null);
				refreshIcon();
			}
		}
	};

	public MessageViewModel(Message message, AudioPlayer player)
	{
		this.message = message;
		this.player = player;

		refreshIcon();
		setDownloaded(message.getLocalFile() != null);

		message.addOnPropertyChangedCallback(propertyCallback);
	}

	private void startPlayback(View view)
	{
		// The seek bar is found among the clicked view's siblings, so the button and the seek bar
		// must share a parent in the row layout.
		SeekBar seekBar = ((ViewGroup) view.getParent()).findViewById(R.id.seekBarProgress);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Cancelling progress updates while dragging stops the timer from moving the thumb
				// under the finger.
				if (playing)
					player.pauseProgressUpdates();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if (playing)
					player.seekTo(seekBar.getProgress() + message.getStartPoint());
			}
		});

		// playing is set before play because play calls the finish listener at once if the source
		// fails, and that listener must be able to reset it.
		playing = true;
		updateIcon(2);
		message.setHeard(true);

		player.play(message.getLocalFile(), seekBar.getProgress() + message.getStartPoint(), finished ->
		{
			// Only natural completion rewinds the bar to zero; a stop leaves it where playback
			// reached.
			if (finished)
				setProgress(0);

			updateIcon(1);
			playing = false;

		}, () -> setProgress(player.getPosition() - message.getStartPoint()));
	}

	// iconState[0=download, 1=play, 2=pause]
	private void updateIcon(int iconState)
	{
		// Zero stands for an unknown state and leaves the current icon unchanged.
		int iconResId = 0;

		switch (iconState)
		{
			case 0:
				iconResId = message.getLeftToRight() ? R.drawable.download : R.drawable.download_black;
				break;
			case 1:
				iconResId = message.getLeftToRight() ? R.drawable.play_circle_outline : R.drawable.play_circle_outline_black;
				break;
			case 2:
				iconResId = message.getLeftToRight() ? R.drawable.pause_circle_outline : R.drawable.pause_circle_outline_black;
				break;
		}

		if (iconResId != 0)
			setIconResId(iconResId);
	}

	private void refreshIcon()
	{
		updateIcon(message.getLocalFile() == null ? 0 : 1);
	}

	public Message getMessage()
	{
		return message;
	}

	public void setProgress(int progress)
	{
		if (this.progress != progress)
		{
			this.progress = progress;
			notifyPropertyChanged(BR.progress);
		}
	}

	public void onPlayClicked(View view)
	{
		if (message.getLocalFile() == null)
		{
			// A failed download leaves the icon and the flag as they were, so another tap tries
			// again.
			message.download(view.getContext(), downloaded ->
			{
				if (downloaded)
				{
					updateIcon(1);
					setDownloaded(true);
				}
			});
		}
		else
		{
			if (playing)
			{
				// Stopping runs the finish listener set in startPlayback with false, which
				// restores the play icon and clears playing.
				player.stop();
			}
			else
			{
				startPlayback(view);
			}
		}
	}

	public void setDownloaded(boolean downloaded)
	{
		if (this.downloaded != downloaded)
		{
			this.downloaded = downloaded;
			notifyPropertyChanged(BR.downloaded);
		}
	}

	public int getProgress()
	{
		return progress;
	}

	public void setIconResId(int iconResId)
	{
		if (this.iconResId != iconResId)
		{
			this.iconResId = iconResId;
			notifyPropertyChanged(BR.iconResId);
		}
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public int getIconResId()
	{
		return iconResId;
	}

	public void dispose()
	{
		// Until this runs, the message holds the callback and through it this model.
		message.removeOnPropertyChangedCallback(propertyCallback);
	}
}
