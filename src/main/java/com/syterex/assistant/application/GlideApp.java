/*
 * Gives one typed entry point per lifecycle scope. Each method passes the fragment, context or
 * view to Glide.with and returns the resulting request manager as GlideRequests.
 */
package com.syterex.assistant.application;

import android.app.Fragment;
import android.content.Context;
import android.view.View;

/**
 * Static entry points that return {@link GlideRequests}.
 */
public final class GlideApp {

    /**
     * The cast throws ClassCastException unless Glide built a GlideRequests for this scope.
     */
    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) com.bumptech.glide.Glide.with(fragment);
    }

    public static GlideRequests with(Context context) {
        return (GlideRequests) com.bumptech.glide.Glide.with(context);
    }

    public static GlideRequests with(View view) {
        return (GlideRequests) com.bumptech.glide.Glide.with(view);
    }
}
