package com.syterex.assistant.application;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

/**
 * Static entry points that return {@link GlideRequests}.
 */
public final class GlideApp {

    /**
     * Each cast holds only while the registered request manager is a GlideRequests. Otherwise it
     * throws ClassCastException.
     */
    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) com.b.a.e_2.a(fragment);
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) com.b.a.e_2.b(context);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) com.b.a.e_2.a(view);
    }
}
