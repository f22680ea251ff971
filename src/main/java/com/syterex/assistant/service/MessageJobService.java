/*
 * Runs a message synchronization as a scheduled job. onStartJob queues an AsyncTask that binds to
 * VoiceCommandService. When the binding arrives, the connection prepares the service's connection
 * and starts a message fetch, whose listener sets the finished flag. The task waits up to 60
 * seconds for that flag, then unbinds and reports the job done without asking for a reschedule.
 * onStopJob ends the wait early by setting the same flag.
 */
package com.syterex.assistant.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;

import com.syterex.assistant.utility.AnalyticsReporter;
import com.syterex.assistant.utility.AssistantLog;

public class MessageJobService extends JobService {
    private static final String TAG = AssistantLog.tagFor(MessageJobService.class);

    /**
     * Shared by the fetch listener, onStopJob and the waiting background thread, so it is
     * volatile.
     */
    private volatile boolean finished = false;
    /**
     * Saved in onStartJob because jobFinished on the task thread needs these same parameters.
     */
    private JobParameters jobParameters;
    private VoiceCommandService service;
    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AssistantLog.verbose(TAG, "service bound");
            VoiceCommandService.LocalBinder b = (VoiceCommandService.LocalBinder) binder;
            service = b.getService();
            AnalyticsReporter.trackEvent("MessageJobService Start");

            startSynchronization();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            AssistantLog.verbose(TAG, "unbound");
        }
    };

    private void startSynchronization() {
        // Called from onServiceConnected, so it runs on the main thread; the listener set below is
        // what lets the waiting task finish before its 60 s limit.
        service.prepareConnection();

        AssistantClient client = service.getAssistantClient();
        client.setMessagesListener(() -> finished = true);
        client.getMessages();
    }

    private void unbindVoiceService() {
        try {
            unbindService(connection);
        } catch (final Exception e) {
            AssistantLog.logException(TAG, e);
        }
    }

    private class MessageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Intent intent = new Intent(MessageJobService.this, VoiceCommandService.class);
            intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
            bindService(intent, connection, BIND_AUTO_CREATE);
            try {
                // The loop checks every 500 ms; if finished is never set, it leaves about 60 s
                // after the bind, so one job holds its task thread for at most that long plus one
                // sleep.
                long timeoutMillis = System.currentTimeMillis() + 60000L;
                while (!finished) {
                    long timeRemain = System.currentTimeMillis() - timeoutMillis;
                    if (timeRemain >= 0) {
                        break;
                    }
                    Thread.sleep(500);
                }
            } catch (final Exception e) {
                AssistantLog.logException(TAG, e);
            }

            AssistantLog.verbose(TAG, "done");
            AnalyticsReporter.trackEvent("MessageJobService Stop");

            unbindVoiceService();

            // false tells the scheduler that the work needs no retry; this call is made even after
            // a timeout.
            jobFinished(jobParameters, false);
            return null;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.jobParameters = params;
        // Reset before the task is queued, so a flag left over from a previous run does not end
        // this one, while an onStopJob that comes before the task runs still does.
        finished = false;
        new MessageTask().execute();
        // true keeps the job active after this method returns, until the task calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        AssistantLog.verbose(TAG, "onStopjob");
        finished = true;
        // false asks the scheduler not to reschedule the stopped job.
        return false;
    }
}
