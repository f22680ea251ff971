package com.syterex.assistant.activity;

import android.os.Handler;
import android.os.Looper;

import com.e.b.b_2;

public class MainThreadBus extends b_2 {

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void a(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.a(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MainThreadBus.this.a(event);
                }
            });
        }
    }
}
