package com.syterex.assistant.application;

import android.content.Context;
import android.net.Uri;

import com.b.a.c.b.i;
import com.b.a.k;
import com.b.a.l;

/**
 * Request builder whose builder methods return this type.
 *
 * @param <TranscodeType> The type of resource this request loads.
 */
public class GlideRequest<TranscodeType> extends k<TranscodeType> implements Cloneable {
    GlideRequest(com.b.a.e_2 glide, l requestManager,
            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * copy() calls super.b() explicitly. Calling b() instead would loop between these two methods
     * forever.
     */
    @Override
    public k b() {
        return copy();
    }

    /**
     * The options from a() are reused when they are already GlideOptions. Otherwise b is wrapped
     * in a new GlideOptions first, so after this call b always holds a GlideOptions.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> diskCacheStrategy(i diskCacheStrategy) {
        b = (a() instanceof GlideOptions
                ? (GlideOptions) a()
                : new GlideOptions().apply(b)).diskCacheStrategy(diskCacheStrategy);
        return this;
    }

    @Override
    public k a(Uri uri) {
        return load(uri);
    }

    @Override
    public k a(com.b.a.g.e_2 options) {
        return apply(options);
    }

    @Override
    public k a(Object model) {
        return load(model);
    }

    @Override
    public k a(String path) {
        return load(path);
    }

    /**
     * The casts hold only while the base returns a GlideRequest.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(Uri arg1) {
        return (GlideRequest<TranscodeType>) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> apply(com.b.a.g.e_2 arg1) {
        return (GlideRequest<TranscodeType>) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(Object arg1) {
        return (GlideRequest<TranscodeType>) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(String arg1) {
        return (GlideRequest<TranscodeType>) super.a(arg1);
    }

    /**
     * This follows the same pattern as diskCacheStrategy: the value stored in b is always a
     * GlideOptions.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> centerCrop() {
        b = (a() instanceof GlideOptions
                ? (GlideOptions) a()
                : new GlideOptions().apply(b)).centerCrop();
        return this;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> copy() {
        return (GlideRequest<TranscodeType>) super.b();
    }
}
