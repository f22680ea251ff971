/*
 * Hosts the four bottom-bar tabs and binds to VoiceCommandService, then runs a chain of startup
 * checks once the service connects. onCreate shows the tab named by the "tab" extra, or the tab
 * saved by the last onPause, or else tab 0. Each onResume checks permissions and binds if allowed.
 * The connection callback posts ServiceBoundEvent, loads appData and runs first-run, upgrade and
 * version checks, then sets up text-to-speech. onPause saves data and the current tab, and onStop
 * unbinds and clears voiceService. The @Produce methods replay the bound service, playback state
 * and media-session state to bus subscribers that register later, so fragments get them whenever
 * they join.
 */
package com.syterex.assistant.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Keep;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.syterex.assistant.R;
import com.syterex.assistant.model.AppData;
import com.syterex.assistant.model.GetLatestVersionReceivedEvent;
import com.syterex.assistant.model.MediaSessionConnectedEvent;
import com.syterex.assistant.model.PlaybackControlsEvent;
import com.syterex.assistant.model.ServiceBoundEvent;
import com.syterex.assistant.service.Permissions;
import com.syterex.assistant.service.VoiceCommandService;
import com.syterex.assistant.utility.AssistantLog;
import com.syterex.assistant.utility.AssistantUtils;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.roughike.bottombar.BottomBar;

import java.util.Arrays;
import java.util.HashSet;

public class MainActivity extends MediaControlActivity
{
    private static final String TAG = AssistantLog.tagFor(MainActivity.class);

    // prefer these engines if google tts is not preferred
    private static HashSet<String> preferredTtsEngines = new HashSet<>(Arrays.asList(
            "com.iflytek.speechsuite", "com.baidu.duersdk.opensdk"));

    private AppData appData;
    private BottomBar bottomBar;
    private boolean playbackActive;
    private TextToSpeech tts;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. It keeps
     * bindVoiceService from binding twice and onStop from unbinding when nothing is bound.
     */
    private volatile boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            AssistantLog.verbose(TAG, "service bound");
            VoiceCommandService.LocalBinder localBinder = (VoiceCommandService.LocalBinder)iBinder;
            voiceService = localBinder.getService();
            // voiceService is assigned before the event is posted and before the checks run,
            // because checkLatestVersion and initTts both read it. When checkLatestVersion sends a
            // request, TTS setup is skipped for this connection.
            voiceService.onActivityBound();
            serviceBound = true;
            bus.post(new ServiceBoundEvent(voiceService));
            appData = voiceService.getLocalDataStore().getData();
            checkPowerPermission();
            showFirstRunTips();
            checkVersionUpgrade();
            if (!checkLatestVersion())
            {
                initTts();
            }
            voiceService.onActivityReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private VoiceCommandService voiceService;
    /**
     * Starts at -1 so the first showTab call is never skipped as a repeat. onPause saves it, and a
     * saved -1 makes the next onCreate fall back to tab 0.
     */
    private int currentTabIndex = -1;
    /**
     * Clearing ttsEngine makes initTts run full engine detection again instead of keeping the
     * previous choice. This relies on appData having been set by a service connection. The
     * listener is registered in onResume and removed in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener ttsPrefListener = (sharedPreferences, key) -> {
        if ("setting_google_tts_engine".equals(key)){
            appData.setting.ttsEngine = null;
            initTts();
        }
    };

    /**
     * Checks for Google TTS at most once every 15 minutes unless forced.
     */
    private void checkGoogleTts(boolean isForced)
    {
        long lastCheck = AssistantUtils.getLongPreference(this, "PREF_KEY_CHECK_GOOGLE_TTS");

        // 900000 ms is 15 minutes. A forced check does not store a timestamp, so it never
        // postpones the next unforced check. Example: an unforced call 10 minutes after the last
        // recorded check does nothing.
        if (lastCheck == 0 ||
                isForced ||
                System.currentTimeMillis() - lastCheck > 900000L)
        {
            if (!isForced){
                AssistantUtils.putLongPreference(this, "PREF_KEY_CHECK_GOOGLE_TTS",
                        System.currentTimeMillis());
            }

            voiceService.checkGoogleTts();
        }
    }

    private void showTab(int tabIndex)
    {
        // Selecting the tab that is already shown returns here, so its fragment is not recreated.
        if (tabIndex == currentTabIndex)
        {
            return;
        }

        Fragment fragment;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        switch (tabIndex)
        {
            case 0:
                fragment = new CommandFragment();
                // The tag lets showFirstRunTips and checkVersionUpgrade find this fragment with
                // findFragmentByTag. An index outside 0–3 adds nothing to the transaction, but the
                // index is still recorded below.
                transaction.replace(R.id.content, fragment, "COMMAND_FRAGMENT");
                break;
            case 1:
                fragment = new ContactFragment();
                transaction.replace(R.id.content, fragment);
                break;
            case 2:
                fragment = new ArticleFragment();
                transaction.replace(R.id.content, fragment, "ARTICLE_FRAGMENT");
                break;
            case 3:
                fragment = new AccountFragment();
                transaction.replace(R.id.content, fragment);
                break;
        }

        // commit only schedules the transaction, so right after this call a lookup by tag can
        // still miss the new fragment.
        transaction.commit();
        currentTabIndex = tabIndex;
    }

    private void addShortcut()
    {
        // Runs once per install state. The flag is set right after the broadcast, so the broadcast
        // is never sent a second time.
        if (AssistantUtils.getBooleanPreference(this,
                "PREF_KEY_SHORTCUT_ADDED",
                false)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this, MainActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        Intent shortcut = new Intent();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name));
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher));

        // The "duplicate" extra set to false asks the launcher not to add a second copy of an icon
        // it already has.
        shortcut.putExtra("duplicate",false);

        // The shortcut is requested by broadcasting the launcher's install-shortcut action, not
        // through a platform API.
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(shortcut);
        AssistantUtils.putBooleanPreference(this,
                "PREF_KEY_SHORTCUT_ADDED",
                true);
    }

    private void showFirstRunTips()
    {
        boolean isNotFirstTime = AssistantUtils.getBooleanPreference(this,
                "PREF_KEY_NOT_FIRST_TIME",
                false);
        // The flag is stored at the end even when the command fragment could not be found, so the
        // help is offered on only one service connection.
        if (isNotFirstTime) {
            return;
        }

        bottomBar.selectTabAtPosition(0);
        Fragment fragment = getFragmentManager().findFragmentByTag("COMMAND_FRAGMENT");

        // The fragment may not be attached yet because commits are asynchronous, so the help is
        // shown only if it is already present.
        if (fragment != null) {
            CommandFragment commandFragment = (CommandFragment)fragment;
            commandFragment.showHelp(true);
        }

        AssistantUtils.putBooleanPreference(this,
                "PREF_KEY_NOT_FIRST_TIME",
                true);
    }

    private void checkVersionUpgrade()
    {
        int oldVersionCode = AssistantUtils.getIntPreference(this,
                "PREF_KEY_OLD_VERSION");

        // A stored value of 0 is read as "no previous version recorded", and the check ends.
        if (oldVersionCode == 0){
            return;
        }

        // clear the previous saved version code
        AssistantUtils.removePreference(this, "PREF_KEY_OLD_VERSION");

        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (oldVersionCode < pkgInfo.versionCode) {
                bottomBar.selectTabAtPosition(0);
                Fragment fragment = getFragmentManager().findFragmentByTag("COMMAND_FRAGMENT");

                if (fragment != null) {
                    CommandFragment commandFragment = (CommandFragment)fragment;
                    commandFragment.addHelpCards(false, oldVersionCode);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            AssistantLog.logException(TAG, e);
        }
    }

    private void checkPowerPermission()
    {
        boolean powerManagementGranted = AssistantUtils.getBooleanPreference(this,
                "PREF_KEY_GRANT_POWER_MANAGEMENT",
                false);

        // Once this preference is true, the permission help page is never opened again from here.
        if (powerManagementGranted){
            return;
        }

        int pageIndex;
        // Page 1 is the Xiaomi page. Otherwise a Huawei device gets page 2 only below API 26 (O),
        // a vivo device gets page 3, and any other device shows nothing.
        if (AssistantUtils.isXiaomiDevice())
        {
            pageIndex = 1;
            Intent permissionIntent = new Intent(this, PermissionHelpActivity.class);
            permissionIntent.putExtra("pageIndex", pageIndex);
            startActivity(permissionIntent);
        }
        else {
            if (AssistantUtils.isHuaweiDevice()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return;
                }
                pageIndex = 2;
            }
            else {
                if (AssistantUtils.isVivoDevice()) {
                    pageIndex = 3;
                }
                else {
                    return;
                }
            }

            Intent permissionIntent = new Intent(this, PermissionHelpActivity.class);
            permissionIntent.putExtra("pageIndex", pageIndex);
            startActivity(permissionIntent);
        }
    }

    private boolean checkLatestVersion()
    {
        // Returns true only when a version request was actually started. onServiceConnected uses
        // that result to skip initTts.
        if (voiceService == null){
            return false;
        }

        if (AssistantUtils.isNetworkDisabled(this)) {
            return false;
        }

        long lastCheck = AssistantUtils.getLongPreference(this, "PREF_KEY_CHECK_VERSION");
        // 3600000 ms is one hour. The timestamp is written before the request is sent, so a
        // request that throws still waits an hour before the next try. An exception is logged, and
        // the method still returns true.
        if (lastCheck != 0 &&
                System.currentTimeMillis() - lastCheck <= 3600000L)
        {
            return false;
        }

        AssistantUtils.putLongPreference(this, "PREF_KEY_CHECK_VERSION",
                System.currentTimeMillis());

        AssistantLog.verbose(TAG, "Checking latest version");
        try {
            voiceService.getAssistantClient().getLatestVersion();
        }
        catch (Exception e){
            AssistantLog.logException(TAG, e);
        }
        return true;
    }

    private void ensureVoicePermissions()
    {
        // Runs on every onResume. Binding happens either right here or from
        // onRequestPermissionsResult once the permissions are granted.
        if (!AssistantUtils.hasPermissions(this, Permissions.PERMISSIONS))
        {
            AssistantUtils.requestPermissions(this, Permissions.PERMISSIONS);
        }
        else {
            bindVoiceService();
        }
    }

    private void bindVoiceService()
    {
        // Without notification-listener access the help screen is opened and no binding happens.
        // The next onResume checks again.
        if (!AssistantUtils.isNotificationListenerEnabled(this))
        {
            startActivity(new Intent(this, PermissionHelpActivity.class));
            return;
        }

        if (!serviceBound) {
            Intent intent = new Intent(this, VoiceCommandService.class);
            intent.setAction("com.syterex.assistant.actions.VoiceCommandService");
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private boolean isGoogleTtsPreferred(){
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("setting_google_tts_engine", false);
    }

    private void initTts()
    {
        // A stored engine other than the Google package ends setup. The Google engine only
        // triggers the periodic check in the else branch below. A null engine runs full detection.
        if (appData.setting.ttsEngine != null){
            // check periodically to see whether google tts has been installed
            if (!"com.google.android.tts".equals(appData.setting.ttsEngine)){
                return;
            }
        }

        boolean isPreferGoogleTts = isGoogleTtsPreferred();
        if (appData.setting.ttsEngine == null){
            // The temporary TextToSpeech instance is used only to list the installed engines and
            // is shut down on every path. When the service has been unbound by the time it
            // initialises, it is shut down without choosing an engine.
            tts = new TextToSpeech(getApplicationContext(), status -> {

                if (voiceService == null){
                    tts.shutdown();
                    return;
                }

                if (status != TextToSpeech.ERROR)
                {
                    boolean engineChosen = false;
                    boolean googleTtsInstalled = false;
                    for (TextToSpeech.EngineInfo engine: tts.getEngines())
                    {
                        AssistantLog.verbose(TAG, String.format("Checking TTS engine %s",
                                engine.name));

                        // Example with the setting off and engines [Google, one from the preferred
                        // set]: the first pass records that Google is installed, and the second
                        // pass chooses the preferred engine and stops. With the setting on, the
                        // preferred set is never used, so Google is chosen if it is installed.
                        if (!isPreferGoogleTts && preferredTtsEngines.contains(engine.name)){
                            appData.setting.ttsEngine = engine.name;
                            voiceService.setTtsEngine(appData.setting.ttsEngine);
                            engineChosen = true;
                            break;
                        }
                        else if ("com.google.android.tts".equals(engine.name)){
                            googleTtsInstalled = true;
                        }
                    }
                    tts.shutdown();

                    if (!engineChosen){
                        if (googleTtsInstalled){
                            // These calls are posted to the main looper, so they run on the main
                            // thread whichever thread delivers the init callback.
                            new Handler(Looper.getMainLooper()).post(() ->
                                AssistantUtils.setGoogleTtsInstalled(this, true));
                            appData.setting.ttsEngine = "com.google.android.tts";
                            voiceService.getLocalDataStore().saveData();
                            voiceService.setTtsEngine(appData.setting.ttsEngine);
                        }
                        else {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    AppUpdater.checkTtsInstall(this));
                        }
                    }
                }
                else {
                    tts.shutdown();
                    tts = null;
                }
            });
        }
        else {
            // check if google tts is installed
            checkGoogleTts(false);
        }
    }

    @Override
    protected void onShowControls() {
        playbackActive = true;
        bus.post(new PlaybackControlsEvent(playbackActive));
    }

    @Override
    protected void onHideControls() {
        playbackActive = false;
        bus.post(new PlaybackControlsEvent(playbackActive));
    }

    @Override
    protected void onControllerConnected(){
        // Recorded so produceMediaSessionConnected can replay the event to subscribers that
        // register later.
        mediaSessionConnected = true;
        bus.post(new MediaSessionConnectedEvent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AssistantLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order of precedence is the "tab" extra, then the tab saved in onPause, then 0. A missing
        // or -1 value falls through to the next source.
        int tabIndex = -1;
        Bundle bundle = getIntent().getExtras();

        if (bundle != null){
            tabIndex = bundle.getInt("tab", -1);
        }

        if (tabIndex == -1){
            tabIndex = AssistantUtils.getIntPreference(this, "PREF_KEY_TABINDEX");
        }

        if (tabIndex == -1)
        {
            tabIndex = 0;
        }

        bottomBar = (BottomBar) findViewById(R.id.navigation);
        // Maps bottom-bar item ids to tab indices 0–3. An unknown id returns without changing the
        // tab.
        bottomBar.setOnTabSelectListener(tabId -> {
            int tab;
            switch (tabId) {
                case R.id.navigation_command:
                    tab = 0;
                    break;
                case R.id.navigation_contact:
                    tab = 1;
                    break;
                case R.id.navigation_article:
                    tab = 2;
                    break;
                case R.id.navigation_account:
                    tab = 3;
                    break;
                default:
                    return;
            }
            showTab(tab);
        });

        bottomBar.selectTabAtPosition(tabIndex);
        addShortcut();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning false tells the framework not to show an options menu for this activity.
        return false;
    }

    @Subscribe
    @Keep
    public void onGetLatestVersionReceived(GetLatestVersionReceivedEvent event)
    {
        AppUpdater.checkVersion(this, event, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        AssistantLog.debug(TAG, "onPause");
        super.onPause();

        if (voiceService != null) {
            voiceService.onActivityPaused();
            // The data is shrunk before saving, and it is saved on every pause while the service
            // is bound. The tab index is stored even when unbound.
            voiceService.getLocalDataStore().getData().shrink();
            voiceService.getLocalDataStore().saveData();
        }

        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(ttsPrefListener);
        AssistantUtils.putIntPreference(this, "PREF_KEY_TABINDEX", currentTabIndex);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
            switch (requestCode) {
                case 0:
                {
                    // Only the first result is checked. A denial or a cancelled request shows a
                    // message and closes the activity, because the service is never bound without
                    // the permissions.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bindVoiceService();
                    } else {

                        Toast.makeText(this,
                                getString(R.string.need_required_permissions),
                                Toast.LENGTH_SHORT)
                                .show();
                        // Permission was denied or request was cancelled
                        finish();
                    }
                    break;
                }

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
    }

    @Override
    protected void onResume()
    {
        AssistantLog.debug(TAG, "onResume");
        super.onResume();
        ensureVoicePermissions();

        // Tab 1 is the contact list. Coming back to it clears every notification this app has
        // posted, just as the list does when its view is created.
        if (currentTabIndex == 1){
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(ttsPrefListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Clearing voiceService here makes produceServiceBoundData return null and makes a
            // pending TTS init callback shut down without choosing an engine.
            voiceService = null;
        }
    }

    private boolean mediaSessionConnected = false;

    @Produce
    @Keep
    public MediaSessionConnectedEvent produceMediaSessionConnected() {
        // If a controller has connected since our activity started, we supply
        // that as the produced value. Otherwise we return null.
        if (!mediaSessionConnected)
            return null;

        return new MediaSessionConnectedEvent();
    }

    @Produce
    @Keep
    public PlaybackControlsEvent producePlaybackControl() {
        // Always produces a value, so a new subscriber learns the current playback-controls state,
        // including false before any controls were shown.
        return new PlaybackControlsEvent(playbackActive);
    }

    @Produce
    @Keep
    public ServiceBoundEvent produceServiceBoundData() {
        // A null return means no event is delivered, so only subscribers that register while bound
        // receive the service.
        return (voiceService == null) ? null : new ServiceBoundEvent(voiceService);
    }
}
