package com.syterex.assistant.ui;

import android.databinding.BaseObservable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.syterex.assistant.utility.AssistantLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps one MediaPlayer. Each play replaces both listeners, and only one source plays at a time.
 */
public class AudioPlayer extends BaseObservable
{
	private static final String TAG = AssistantLog.tagFor(AudioPlayer.class);

	private boolean active = false;
	private Handler mainHandler;
	private ProgressListener progressListener;
	private ScheduledFuture<?> progressTask;
	private MediaPlayer mediaPlayer;
	private String currentSource;
	private PlaybackListener listener;
	private ScheduledExecutorService scheduler = null;
	private int startPosition;

	public interface ProgressListener
	{
		/**
		 * Invoked when there is an update to be made to the current progress of playback.
		 */
		void onProgress();
	}

	public interface PlaybackListener
	{
		/**
		 * Called when playback is completed or stopped.
		 *
		 * @param finished True if playback completed naturally, false otherwise.
		 */
		void onPlaybackFinished(boolean finished);
	}

	public AudioPlayer()
	{
		mediaPlayer = new MediaPlayer();

		mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build());

		// Runs only after prepareAsync for a new source: seek, start, then progress updates.
		mediaPlayer.setOnPreparedListener(mp ->
		{
			mp.seekTo(startPosition);
			mp.start();
			startProgressTask();
		});

		mediaPlayer.setOnCompletionListener(mp -> finishPlayback(true));

		mediaPlayer.setOnErrorListener((mp, what, extra) ->
		{
			// Returning false makes MediaPlayer call the completion listener, so an error ends as
			// finishPlayback(true).
			AssistantLog.error(TAG, String.format("%d %d", what, extra));
			return false;
		});

		mainHandler = new Handler(Looper.getMainLooper());
		scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	private void finishPlayback(boolean finished)
	{
		// The active flag makes this idempotent, so a playback's listener is told at most once.
		if (!active)
			return;

		cancelProgressTask();
		// Pause, not stop, keeps the player prepared. Replaying the same source can then seek and
		// start without preparing again.
		mediaPlayer.pause();

		if (listener != null)
			listener.onPlaybackFinished(finished);

		// Cleared only after the listener returns.
		active = false;
	}

	private void cancelProgressTask()
	{
		// cancel(false) lets a running tick finish, so one more main-thread update may still
		// arrive.
		if (progressTask != null)
			progressTask.cancel(false);
	}

	private void startProgressTask()
	{
		// One task at a time: a task still running is cancelled before its reference is replaced.
		cancelProgressTask();
		// The first update comes after 100 ms, then one every second. The scheduler thread only
		// posts; listeners run on the main thread.
		progressTask = scheduler.scheduleAtFixedRate(() -> mainHandler.post(() ->
		{
			if (progressListener != null)
				progressListener.onProgress();

		}), 100, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Returns the current position of the media player playback.
	 */
	public int getPosition()
	{
		return mediaPlayer.getCurrentPosition();
	}

	/**
	 * Seeks to the given millisecond position of the current source.
	 *
	 * @param position Time in milliseconds to seek to.
	 */
	public void seekTo(int position)
	{
		if (active)
		{
			mediaPlayer.seekTo(position);
			// Restarts the updates that pauseProgressUpdates cancelled.
			startProgressTask();
		}
	}

	/**
	 * Plays the indicated audio source.
	 *
	 * @param source           The path of the audio source.
	 * @param startPosition    The time in milliseconds to start playback.
	 * @param listener         Called when playback is completed or stopped.
	 * @param progressListener Called while playback is in progress.
	 */
	public void play(String source, int startPosition, PlaybackListener listener, ProgressListener progressListener)
	{
		// Replaying while active first reports false to the old listener, then blocks the calling
		// thread for 200 ms.
		if (active)
		{
			stop();

			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				AssistantLog.logException(TAG, e);
			}
		}

		this.listener = listener;
		this.progressListener = progressListener;
		active = true;
		this.startPosition = startPosition;

		try
		{
			// The same source as last time skips reset and preparation and plays from
			// startPosition directly.
			if (!source.equals(currentSource))
			{
				mediaPlayer.reset();
				mediaPlayer.setDataSource(source);
				mediaPlayer.prepareAsync();
				currentSource = source;
			}
			else
			{
				mediaPlayer.seekTo(this.startPosition);
				mediaPlayer.start();
				startProgressTask();
			}
		}
		catch (Exception e)
		{
			AssistantLog.logException(TAG, e);
			// The source could not be played: the playback ends here and its listener is told.
			if (listener != null)
				listener.onPlaybackFinished(false);
			active = false;
		}
	}

	public void stop()
	{
		finishPlayback(false);
	}

	public void pauseProgressUpdates()
	{
		// Cancels only the updates; playback continues.
		if (active)
			cancelProgressTask();
	}

	/**
	 * After this the instance cannot play again, because mediaPlayer is null.
	 */
	public void release()
	{
		scheduler.shutdown();
		mediaPlayer.release();
		mediaPlayer = null;
	}
}
