/*
 * Robolectric tests that drive four app entry points through the platform instead of calling them
 * directly: a home-screen widget, the Bluetooth ACL-connected broadcast, an explicit broadcast to
 * AlarmReceiver, and the WeChat sign-in callback of WXEntryActivity. Each test sets up shadow
 * state (permissions, a profile proxy, a widget), fires the event, runs the main looper with
 * idle() so posted work happens, and then checks one effect: a reconnected headset, a started
 * service, a posted notification, or an event on the Otto bus. handsFreeConnects is shared by two
 * tests, and the widget test installs the headset proxy before calling it.
 */
package com.syterex.assistant.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.syterex.assistant.AppHost;
import com.syterex.assistant.R;
import com.syterex.assistant.activity.BatteryWidget;
import com.syterex.assistant.activity.BusHolder;
import com.syterex.assistant.model.WeixinSigninEvent;
import com.syterex.assistant.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/** The handlers joined from the other version: widget, ACL connect, alarm, WeChat callback. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionHandlersTest {
    /**
     * The Robolectric application that every test sends broadcasts through and inspects via its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task queued on the main looper, so work posted by a broadcast or a click has
        // happened before the next assertion reads its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The earbuds at 00:11:22:33:44:55, a hands-free device, connect (the ACL broadcast). */
    private void handsFreeConnects() {
        // The connect permission is granted before the broadcast, because the receiver runs during
        // idle() below and works with the device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The device's UUID list holds exactly this one entry, and both callers rely on the app
        // judging the device by this list.
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB")});
        // The device travels in EXTRA_DEVICE, the extra the platform uses for ACL broadcasts, so
        // the receiver reads it as it would read a real connection.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void widgetWithoutBatteryLevelsShowsConnectAndItsTapReconnectsTheLastEarbuds() {
        // The device's headset profile, as the adapter hands it over
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        // The adapter hands this shadow-made headset to any request for the HEADSET profile proxy,
        // so the last assertion can read which device the app connected through it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        handsFreeConnects();
        // Creating the widget with the connect layout runs BatteryWidget's update; with no battery
        // levels known, its text view must show the connect string.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BatteryWidget.class, R.layout.connect_widget);
        View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);

        assertEquals(app.getString(R.string.connect_airpods), ((TextView) view.findViewById(R.id.txtConnect)).getText());
        // The tap on the container does the reconnect, and idle() lets the click's work finish
        // before the headset's connected devices are read.
        view.findViewById(R.id.container).performClick();
        idle();
        // The connected device has the address from the earlier ACL broadcast, which shows the app
        // remembered the last earbuds.
        assertEquals("00:11:22:33:44:55", headset.getConnectedDevices().get(0).getAddress());
    }

    @Test
    public void aclConnectOfAHandsFreeDeviceStartsTheVoiceService() {
        // Clearing the record first makes getNextStartedService return the start caused by this
        // broadcast, not one made earlier.
        shadowOf(app).clearStartedServices();
        handsFreeConnects();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCommandService.class.getName(), started.getComponent().getClassName());
        // The service learns why it was started from this action string.
        assertEquals("com.syterex.assistant.actions.acl.connected", started.getAction());
    }

    @Test
    public void alarmBroadcastPostsItsNotificationOnTheAlarmChannel() {
        // The intent is explicit to AlarmReceiver; its "action" extra is the text the notification
        // must carry.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("action", "wake up"));
        idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 416, so the receiver has to post under that id.
        Notification n = shadowOf(manager).getNotification(416);
        assertEquals("wake up", n.extras.getString(Notification.EXTRA_TEXT));
        // The channel must exist, because from API 26 on a notification posted to an unknown
        // channel is not shown.
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        assertEquals("Alarm", n.getChannelId());
    }

    public static class Subscriber {
        final List<WeixinSigninEvent> events = new ArrayList<>();

        @Subscribe
        public void on(WeixinSigninEvent event) {
            events.add(event);
        }
    }

    @Test
    public void weChatResponseReachesTheBusOnceTheServiceIsBound() {
        // The service is started before the activity is built, since the response should reach the
        // bus only while the service runs.
        VoiceCommandService service = AppHost.startService();
        Subscriber subscriber = new Subscriber();
        BusHolder.getBus().register(subscriber);
        // setup() takes the activity through create, start and resume, and idle() then lets
        // anything it posted finish before onResp is called.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        idle();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        resp.state = "s1";

        // onResp is called directly with a response whose code is c1 and whose state is s1, the
        // same call the WeChat SDK makes.
        activity.onResp(resp);

        // Cleanup comes before the assertions, so a failing assertion cannot leave the subscriber
        // on the shared bus or the service running.
        BusHolder.getBus().unregister(subscriber);
        service.onDestroy();
        assertEquals("c1", subscriber.events.get(0).code);
        assertEquals("s1", subscriber.events.get(0).state);
    }
}
