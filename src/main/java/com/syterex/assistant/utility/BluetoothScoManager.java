/*
 * Tracks a Bluetooth headset through the HEADSET profile proxy and turns its SCO audio link on or
 * off by starting or stopping voice recognition on the connected device. requestHeadset() asks for
 * the proxy. Once the proxy arrives, the manager picks a connected device, matches its name
 * against a short list of known headsets and registers a receiver for connection and audio state
 * broadcasts. turnOnSco and turnOffSco mark a request as pending, arm a 2-second timeout on the
 * main looper and report through their callback. The report comes either when the matching audio
 * broadcast arrives or when the timeout fires. close() releases the proxy and the receiver and
 * resets all device state.
 */
package com.syterex.assistant.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public class BluetoothScoManager {

    private static final String TAG = AssistantLog.tagFor(BluetoothScoManager.class);
    /**
     * These message codes are handled by timeoutHandler, one for each direction.
     */
    private static final int MSG_TIMEOUT_SCO_ON = 1;
    private static final int MSG_TIMEOUT_SCO_OFF = 2;
    /**
     * The headset gets this long to report an audio state change before the timeout runs the
     * pending callback anyway.
     */
    private static final int TIMEOUT_MILLIS = 2000;
    /**
     * Each name is matched case-insensitively as a substring of the device name and the first
     * match wins. Only "airpods" also sets isAirPods.
     */
    private static final String[] KNOWN_HEADSET_NAMES = {"airpods", "pixel buds", "15MBC"};

    private Context context;
    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset headset;
    /**
     * Set once getProfileProxy has been asked, and cleared only by close(), so repeated calls
     * don't ask again while a request is outstanding.
     */
    private boolean proxyRequested;

    public interface ProfileReadyListener {
        void onProfileReady();
    }

    public interface ScoOnCallback {
        void onScoOn(boolean success);
    }
    public interface ScoOffCallback {
        void onScoOff();
    }

    public interface DeviceConnectedListener {
        void onDeviceConnected();
    }

    /**
     * This holds the first device reported by the proxy or the device from the last connected
     * broadcast, and null when there is none. turnOnSco and turnOffSco fail fast while it is null.
     */
    private BluetoothDevice connectedDevice;
    private boolean headsetDetected;
    private boolean isAirPods;

    private ProfileReadyListener profileReadyListener;
    private ScoOnCallback scoOnCallback;
    private ScoOffCallback scoOffCallback;
    private DeviceConnectedListener connectedListener;

    public BluetoothScoManager(Context c) {
        context = c;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Example: "My AirPods Pro" lowercased contains "airpods", so both flags become true. A name
     * with no match clears both flags. A null name leaves them as they were.
     */
    private void checkDeviceName(String name) {
        if (name == null) {
            return;
        }
        for (String deviceName : KNOWN_HEADSET_NAMES) {
            if (name.toLowerCase().contains(deviceName.toLowerCase())) {
                headsetDetected = true;
                if (deviceName.equalsIgnoreCase("airpods")) {
                    isAirPods = true;
                }
                return;
            }
        }
        isAirPods = false;
        headsetDetected = false;
    }

    private boolean connectHeadsetProfile() {
        if (bluetoothAdapter == null) {
            return false;
        }
        // True only means the proxy was requested. The proxy itself arrives later in
        // serviceListener, and no request is made unless SCO is available off call or while an
        // earlier request is still pending.
        if (!proxyRequested) {
            proxyRequested = audioManager.isBluetoothScoAvailableOffCall() &&
                    bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        }
        return proxyRequested;
    }

    /**
     * Without a proxy this only requests one, and the device check then happens in
     * onServiceConnected. With a proxy it takes the first connected device. An empty list leaves
     * the previous device and flags untouched.
     */
    private void checkConnectedDevices() {
        if (headset == null) {
            connectHeadsetProfile();
        } else {
            List<BluetoothDevice> deviceList = headset.getConnectedDevices();
            if (deviceList.size() > 0) {
                connectedDevice = deviceList.get(0);
                AssistantLog.debug(TAG, String.format("found connected BT device (%s)", connectedDevice.getName()));
                checkDeviceName(connectedDevice.getName());
            }
        }
    }

    /**
     * The proxy arrives here asynchronously, and the broadcast receiver is registered only after
     * it exists. close() unregisters that receiver.
     */
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            headset = (BluetoothHeadset) bluetoothProfile;
            checkConnectedDevices();
            AssistantLog.debug(TAG, "BT Profile connected");
            context.registerReceiver(connectionReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            context.registerReceiver(connectionReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
            if (profileReadyListener != null) {
                profileReadyListener.onProfileReady();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            // Losing the profile service releases everything the same way an explicit close()
            // does.
            close();
        }
    };

    /**
     * This acts only while a turn-on is pending, so a stray audio-connected broadcast does
     * nothing. It cancels the timeout before reporting success, so the callback runs once.
     */
    private void completeScoOn() {
        if (scoTurningOn) {
            timeoutHandler.removeCallbacksAndMessages(null);
            scoTurningOn = false;
            if (scoOnCallback != null) {
                scoOnCallback.onScoOn(true);
            }
            scoOnCallback = null;
        }
    }

    /**
     * This acts only while a turn-off is pending. It also clears the audio manager's Bluetooth SCO
     * flag if it is set, then cancels the timeout and reports once.
     */
    private void completeScoOff() {
        if (scoTurningOff) {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
            }
            AssistantLog.debug(TAG, "removing call back");
            timeoutHandler.removeCallbacksAndMessages(null);
            scoTurningOff = false;
            if (scoOffCallback != null) {
                scoOffCallback.onScoOff();
            }
            scoOffCallback = null;
        }
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connection-state and audio-state actions are registered, so any other
            // action is handled as an audio state change.
            if (intent.getAction().equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra counts as disconnected. Intermediate states such as
                // connecting match neither branch and are ignored.
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    AssistantLog.debug(TAG, String.format("BT device (%s) connected", connectedDevice.getName()));
                    checkDeviceName(connectedDevice.getName());
                    if (connectedListener != null) {
                        connectedListener.onDeviceConnected();
                    }
                } else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
                    AssistantLog.debug(TAG, "BT disconnected");
                    connectedDevice = null;
                    isAirPods = headsetDetected = false;
                }
            } else {
                int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    AssistantLog.debug(TAG, "BT audio connected");
                    completeScoOn();
                } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    AssistantLog.debug(TAG, "BT audio disconnected");
                    completeScoOff();
                }
            }
        }
    };

    public void setConnectedListener(DeviceConnectedListener connectedListener) {
        this.connectedListener = connectedListener;
    }

    /**
     * These flags mark an on or off request as pending until the matching audio broadcast arrives.
     * The complete methods check them.
     */
    private volatile boolean scoTurningOn = false;
    private volatile boolean scoTurningOff = false;
    @SuppressWarnings("HandlerLeak")
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_TIMEOUT_SCO_ON:
                    AssistantLog.warn(TAG, "Turning SCO on timed out");
                    if (scoOnCallback != null) {
                        scoOnCallback.onScoOn(true);
                    }
                    scoOnCallback = null;
                    break;
                case MSG_TIMEOUT_SCO_OFF:
                    AssistantLog.warn(TAG, "Turning SCO off timed out");
                    if (scoOffCallback != null) {
                        scoOffCallback.onScoOff();
                    }
                    scoOffCallback = null;
                    break;
            }
        }
    };

    /**
     * With no connected device the callback runs at once. Otherwise the request is marked pending
     * and the timeout is armed before acting, so the direct completeScoOff() path sees the flag
     * and cancels that same timeout.
     */
    public void turnOffSco(ScoOffCallback callback) {
        AssistantLog.verbose(TAG, "turnOffSco");

        if (connectedDevice == null) {
            if (callback != null) {
                callback.onScoOff();
            }
            return;
        }
        scoTurningOff = true;
        scoOffCallback = callback;
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_SCO_OFF, TIMEOUT_MILLIS);
        if (headset.isAudioConnected(connectedDevice)) {
            AssistantLog.debug(TAG, "Turning off SCO audio");
            // Stopping voice recognition drops the SCO link. Completion then waits for the
            // audio-disconnected broadcast or the timeout.
            headset.stopVoiceRecognition(connectedDevice);
        } else {
            completeScoOff();
        }
    }

    /**
     * With no connected device the callback gets false at once. If audio is already connected, the
     * request completes immediately with true.
     */
    public void turnOnSco(ScoOnCallback callback) {
        AssistantLog.verbose(TAG, "turnOnSco");
        if (connectedDevice == null) {
            if (callback != null) {
                callback.onScoOn(false);
            }
            return;
        }
        scoTurningOn = true;
        scoOnCallback = callback;
        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT_SCO_ON, TIMEOUT_MILLIS);
        if (!headset.isAudioConnected(connectedDevice)) {
            AssistantLog.debug(TAG, "Turning on SCO audio");
            // Starting voice recognition on the headset is what opens the SCO audio link here.
            headset.startVoiceRecognition(connectedDevice);
        } else {
            completeScoOn();
        }
    }

    public boolean isAirPodsConnected() {
        return isAirPods;
    }

    /**
     * The listener runs from onServiceConnected. True only means a proxy request is outstanding or
     * was made. False means there is no adapter or SCO is not available off call. If a request is
     * already outstanding, the listener is stored but not called until the proxy arrives.
     */
    public boolean requestHeadset(ProfileReadyListener l) {
        profileReadyListener = l;
        return connectHeadsetProfile();
    }

    /**
     * A positive result is cached in headsetDetected. A negative result triggers a re-check, which
     * may only send a proxy request and still return false this time.
     */
    public boolean isHeadsetAvailable() {
        if (headsetDetected) {
            return true;
        }
        checkConnectedDevices();
        return headsetDetected;
    }

    /**
     * Does nothing when there is no adapter or no proxy, so a second call returns early: the proxy
     * is cleared before closing it, which calls onServiceDisconnected and so close() again.
     */
    public void close() {
        if (bluetoothAdapter != null) {
            if (headset == null) {
                return;
            }
            BluetoothHeadset proxy = headset;
            headset = null;
            proxyRequested = false;
            context.unregisterReceiver(connectionReceiver);
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
            // Clearing the device makes later turnOnSco and turnOffSco calls fail fast until a new
            // proxy and device arrive.
            connectedDevice = null;
            isAirPods = headsetDetected = false;
        }
    }

}
