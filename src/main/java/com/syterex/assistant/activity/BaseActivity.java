package com.syterex.assistant.activity;

import android.support.v7.app.c_2;

public class BaseActivity
        extends c_2 {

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
