/*
 * Activity base that keeps subclasses subscribed to the shared bus only while they are in the
 * foreground: it registers on resume and unregisters on pause.
 */
package com.syterex.assistant.activity;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity
        extends AppCompatActivity {

    protected MainThreadBus bus = BusHolder.getBus();

    protected void onPause() {
        super.onPause();

        bus.unregister(this);
    }

    protected void onResume() {
        super.onResume();

        bus.register(this);
    }

}
