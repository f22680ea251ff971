/*
 * Downloads the file at the URL passed as the first execute argument and names the local file
 * after the URL's last path segment. It saves into the app's external files directory, or into
 * internal storage when the second argument is "internal_dir". onPreExecute acquires a partial
 * wake lock and shows the optional progress dialog. The copy loop publishes percentage progress to
 * that dialog. onPostExecute releases the lock, dismisses the dialog and hands the listener the
 * saved absolute path, or null on failure.
 */
package com.syterex.assistant.utility;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends AsyncTask<String, Integer, String> {

    public interface DownloadListener {
        void onFileDownloaded(String path);
    }

    private static final String TAG = AssistantLog.tagFor(FileDownloadTask.class);
    private Context context;
    private DownloadListener listener;
    private PowerManager.WakeLock wakeLock;
    private ProgressDialog progressDialog;

    public FileDownloadTask(Context c, DownloadListener l, ProgressDialog dialog) {
        context = c;
        listener = l;
        progressDialog = dialog;
    }

    /**
     * The connection is opened once only to read the content length. The data itself is streamed
     * from url.openStream() in 16 KB chunks, and any existing file with the same name is replaced.
     */
    protected String downloadFile(String... args) {
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(args[0]);

            String filename = Uri.parse(url.toString()).getLastPathSegment();

            URLConnection connection = url.openConnection();
            connection.connect();

            // This is -1 when the server sends no length, and progress is then never published.
            int fileLength = connection.getContentLength();
            input = new BufferedInputStream(url.openStream(), 16384);
            File dir = context.getExternalFilesDir(null);
            if (args.length >= 2 && "internal_dir".equals(args[1])) {
                dir = context.getFilesDir();
            }

            File localFile = new File(dir, filename);
            if (localFile.exists()) {
                localFile.delete();
            }
            fos = new FileOutputStream(localFile);

            byte[] buffer = new byte[16384];
            long total = 0;
            int read = 0;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                fos.write(buffer, 0, read);
                AssistantLog.verbose(TAG, String.format("%d of %d", total, fileLength));
                if (fileLength > 0) {
                    // Example: 8192 of 32768 bytes gives 25. total is a long, so total * 100 does
                    // not overflow for large files.
                    publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                }
            }
            fos.flush();
            fos.close();
            input.close();
            Thread.sleep(100);

            return localFile.getAbsolutePath();
        } catch (Exception e) {
            AssistantLog.logException(TAG, e);
            return null;
        } finally {
            // Closes what a failed read or write left open; after success this does nothing.
            try (InputStream openInput = input; FileOutputStream openOutput = fos) {
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * This runs on the UI thread after doInBackground. It releases the wake lock acquired in
     * onPreExecute before notifying the listener.
     */
    protected void notifyFinished(String path) {
        wakeLock.release();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.onFileDownloaded(path);
        }
    }

    /**
     * Each update switches the dialog to determinate 0–100. values[0] is the percentage published
     * by downloadFile.
     */
    protected void updateProgress(Integer... values) {
        super.onProgressUpdate(values);

        if (progressDialog != null) {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(values[0]);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(String path) {
        notifyFinished(path);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // keep the CPU running while the download is in progress
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock tag is this class's name.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }
}
