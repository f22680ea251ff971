/*
 * Shows the app's update and install prompts: a white-text snackbar, a dialog offering to install
 * a TTS engine, an SMS invitation to a contact, and a version check that offers a newer build.
 * Confirming a dialog leads to downloadTts or downloadApk. Each of these runs a FileDownloadTask
 * behind a non-cancelable progress dialog and, once the task reports a file name, opens the
 * package installer on it through the FileProvider authority (package name plus ".provider").
 * Preferences carry state between calls: whether the TTS install was agreed, when a TTS download
 * last started, and the version code in place before an app update.
 */
package com.syterex.assistant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.syterex.assistant.R;
import com.syterex.assistant.model.Contact;
import com.syterex.assistant.model.GetLatestVersionReceivedEvent;
import com.syterex.assistant.model.Message;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.syterex.assistant.utility.FileDownloadTask;

import java.io.File;

public class AppUpdater {

    public interface Callback {
        public void onConfirmed();
    }

    private static final String TAG = AssistantLog.tagFor(AppUpdater.class);

    /**
     * Builds a short snackbar on the given layout and turns its text view white before showing it;
     * messageId is a string resource id.
     */
    public static void showSnackbar(int messageId, CoordinatorLayout layout) {
        Snackbar snackbar = Snackbar.make(layout, messageId, Snackbar.LENGTH_SHORT);
        View view = snackbar.getView();
        TextView tv = (TextView) view.findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void checkTtsInstall(Context context) {
        // The preference records only a past yes. Until then each call asks again, and choosing no
        // leaves it false, so the next call asks once more. After a yes, later calls go straight
        // to downloadTts, which still applies its own time guard.
        if (!AssistantUtils.getBooleanPreference(context, "PREF_KEY_INSTALL_GOOGLETTS", false)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.ask_install_googletts));
            builder.setMessage(R.string.install_googletts_reason);
            builder.setPositiveButton(context.getString(R.string.yes),
                    (dialogInterface, id) -> {
                        AssistantUtils.putBooleanPreference(context, "PREF_KEY_INSTALL_GOOGLETTS", true);
                        downloadTts(context);
                    }
            ).setNegativeButton(context.getString(R.string.no),
                    (dialogInterface, id) -> {
                    }
            ).create().show();
        } else {
            downloadTts(context);
        }
    }

    /**
     * On yes, texts the contact an invitation built from myName and stores the same text as a
     * sent, already-heard message in the contact's history. The callback is optional and runs only
     * after yes.
     */
    public static void inviteContact(Context context, Contact contact, String myName, Callback callback) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.invite_install_app));
        builder.setMessage(String.format(context.getString(R.string.invite_install_app_messageformat), contact.getAlias()));
        builder.setPositiveButton(context.getString(R.string.yes),
                (dialogInterface, id) -> {
                    String content = String.format(context.getString(R.string.invite_install_app_messagecontent),
                            myName, "assistant.example");
                    AssistantUtils.sendSms(contact.getCellphone(), content);
                    final Message message = new Message("", 0,
                            System.currentTimeMillis(), true);
                    message.setTranscript(content);
                    message.setType(4);
                    message.setHeard(true);
                    contact.addMessage(message, context, true);


                    if (callback != null) {
                        callback.onConfirmed();
                    }

                }
        ).setNegativeButton(context.getString(R.string.no),
                (dialogInterface, id) -> {
                    dialogInterface.dismiss();
                }
        ).create().show();
    }

    /**
     * Only a strictly greater version code offers the update: an event code of 12 against an
     * installed 11 opens the dialog, while an equal or lower code shows the no-update snackbar. A
     * null layout keeps that case silent. A failed package lookup is only logged.
     */
    public static void checkVersion(Context context, GetLatestVersionReceivedEvent event, CoordinatorLayout layout) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (event.versionCode > pinfo.versionCode) {
                AssistantLog.verbose(TAG, String.format("Upgrade from %s to %s (%s)", pinfo.versionName,
                        event.versionNumber, event.downloadUrl));

                showUpdateDialog(context, event.versionNumber, event.downloadUrl);
            } else if (layout != null) {
                showSnackbar(R.string.no_new_update, layout);
            }
        } catch (PackageManager.NameNotFoundException ex) {
            AssistantLog.logException(TAG, ex);
        }
    }

    /**
     * OK starts the download from the given URL; cancel only dismisses the dialog.
     */
    private static void showUpdateDialog(Context context, String versionNumber, final String downloadUrl) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.checkversion_title));
        builder.setMessage(String.format(context.getString(R.string.checkversion_messageformat), versionNumber));
        builder.setPositiveButton(context.getString(R.string.ok),
                (dialogInterface, id) -> downloadApk(context, downloadUrl)
        ).setNegativeButton(context.getString(R.string.cancel),
                (dialogInterface, id) -> dialogInterface.dismiss()
        ).create().show();
    }

    /**
     * Downloads the TTS engine package and opens the installer on it. A stored time of 0 means no
     * download has been recorded, so the download goes ahead.
     */
    private static void downloadTts(Context context) {
        long millis = AssistantUtils.getLongPreference(context, "PREF_KEY_DOWNLOADING_GOOGLETTS");

        // skip when a download was started within the last ten minutes
        if (millis == 0 || (System.currentTimeMillis() - millis) > 600000L) {
            // The start time is saved before the task runs. Another call within the window
            // therefore does nothing, whether this download is still running or has already
            // failed.
            AssistantUtils.putLongPreference(context, "PREF_KEY_DOWNLOADING_GOOGLETTS", System.currentTimeMillis());
            ProgressDialog pdialog = new ProgressDialog(context);
            pdialog.setMessage(context.getString(R.string.download_tts));
            pdialog.setIndeterminate(true);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.setCancelable(false);

            // When the task reports a null file name, the installer is not opened.
            FileDownloadTask downloadTask = new FileDownloadTask(context, (String filename) -> {
                if (filename != null) {
                    AssistantLog.verbose(TAG, String.format("Installing TTS engine %s", "com.google.android.tts"));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    File file = new File(filename);
                    intent.setDataAndType(FileProvider.getUriForFile(context,
                            context.getApplicationContext().getPackageName() + ".provider",
                            file),
                            "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI that the FileProvider
                    // returns for the downloaded file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                }
            }, pdialog);
            // "setting_download_server" (a base URL) replaces the host of the downloads, e.g. for a local server.
            downloadTask.execute(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("setting_download_server", "https://downloads.example/") + "public/com.google.android.tts_3.14.12.apk");
        }
    }

    /**
     * Downloads the new build from downloadUrl and hands the file to the installer once a file
     * name arrives.
     */
    private static void downloadApk(Context context, String downloadUrl) {
        ProgressDialog pdialog = new ProgressDialog(context);
        pdialog.setMessage(context.getString(R.string.checkversion_download));
        pdialog.setIndeterminate(true);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.setCancelable(false);

        FileDownloadTask downloadTask = new FileDownloadTask(context, (filename) -> {
            if (filename != null) {
                try {
                    // Saves the running version code under PREF_KEY_OLD_VERSION before the
                    // installer starts. If the lookup fails, the error is logged and the install
                    // still goes ahead.
                    AssistantUtils.putIntPreference(context, "PREF_KEY_OLD_VERSION",
                        context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException ex) {
                    AssistantLog.logException(TAG, ex);

                }
                AssistantLog.verbose(TAG, "Installing new app version");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(filename);
                intent.setDataAndType(FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".provider",
                        file),
                        "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);

                // The process ends right after the installer is launched.
                System.exit(0);
            }
        }, pdialog);
        downloadTask.execute(downloadUrl);
    }
}
