/*
 * Shows a bundled HTML help page chosen by the pageIndex extra; pressing its button opens the
 * matching settings screen and closes. Pages 1 to 3 cover vendor power-management screens, and any
 * other index shows the notification-listener page. For pages 1 to 3, the button handler records
 * that power management was granted before launching the screen. It logs any launch failure and
 * finishes either way.
 */
package com.syterex.assistant.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.Button;

import com.syterex.assistant.R;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;

public class PermissionHelpActivity extends AppCompatActivity
{
    private static final String TAG = AssistantLog.tagFor(PermissionHelpActivity.class);


    /**
     * Stays 0, the notification-listener page, when the intent has no extras or no pageIndex.
     */
    private int pageIndex = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        AssistantLog.verbose(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_help);

        final Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            pageIndex = extras.getInt("pageIndex", 0);
        }

        String assetFile;

        switch (pageIndex)
        {
            case 1:
                assetFile = "xiaomipower.html";
                break;
            case 2:
                assetFile = "huaweipower.html";
                break;
            case 3:
                assetFile = "vivopower.html";
                break;
            default:
                assetFile = "permission.html";

                // The default page is skipped entirely, closing before any content is loaded, when
                // the notification listener is already enabled.
                if (AssistantUtils.isNotificationListenerEnabled(this))
                {
                    finish();

                    return;
                }

                break;
        }

        final WebView webView = (WebView)findViewById(R.id.webView);

        webView.loadUrl(String.format("file:///android_asset/%s", assetFile));

        final Button btnOK = (Button)findViewById(R.id.btnOK);

        btnOK.setOnClickListener((view) ->
        {
            try
            {
                Intent intent;

                // The explicit component names point at screens in other packages; if one is
                // missing, startActivity throws and the catch below logs it.
                switch (pageIndex)
                {
                    case 1:
                        AssistantUtils.putBooleanPreference(this, "PREF_KEY_GRANT_POWER_MANAGEMENT", true);
                        intent = new Intent();
                        intent.setComponent(new ComponentName("com.miui.powerkeeper",
                            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
                        intent.putExtra("package_name",
                            "com.syterex.assistant");
                        intent.putExtra("package_label", "大圣助手");
                        startActivity(intent);
                        break;
                    case 2:
                        AssistantUtils.putBooleanPreference(this, "PREF_KEY_GRANT_POWER_MANAGEMENT", true);

                        // From Android O the startup-control screen is opened; older releases open
                        // the protect-apps screen.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        {
                            intent = new Intent();
                            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"));
                        }
                        else
                        {
                            intent = new Intent();
                            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.process.ProtectActivity"));
                        }
                        startActivity(intent);
                        break;
                    case 3:
                        AssistantUtils.putBooleanPreference(this, "PREF_KEY_GRANT_POWER_MANAGEMENT", true);
                        intent = new Intent();
                        intent.setComponent(new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorenginev4.ui.ExcessivePowerManagerActivity"));
                        startActivity(intent);
                        break;
                    // Index 4 shows the default page, but its button only closes the activity.
                    case 4:
                        break;
                    default:
                        intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                        startActivity(intent);
                        break;
                }
            }
            catch (final Exception ex)
            {
                AssistantLog.logException(TAG, ex);
            }

            // Runs after a successful launch or a logged failure, so the button always closes the
            // help screen.
            finish();
        });
    }
}
