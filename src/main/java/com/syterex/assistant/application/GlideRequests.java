package com.syterex.assistant.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.b.a.d.h;
import com.b.a.d.m;
import com.b.a.k;
import com.b.a.l;

/**
 * Request manager that hands out {@link GlideRequest}s and always keeps its options as
 * {@link GlideOptions}.
 */
public class GlideRequests extends l {
    public GlideRequests(com.b.a.e_2 glide, h requestTracker, m lifecycle, Context context) {
        super(glide, requestTracker, lifecycle, context);
    }

    @Override
    public k a(Uri uri) {
        return loadUri(uri);
    }

    @Override
    public k a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public k a(String path) {
        return loadString(path);
    }

    /**
     * Options are stored only as GlideOptions. Any other type is copied into a fresh GlideOptions
     * before it reaches the base.
     */
    @Override
    protected void a(com.b.a.g.e_2 options) {
        super.a(options instanceof GlideOptions ? (GlideOptions) options : new GlideOptions().apply(options));
    }

    @Override
    public k f() {
        return asBitmap();
    }

    @Override
    public k g() {
        return asDrawable();
    }

    @SuppressWarnings("unchecked")
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.f();
    }

    @SuppressWarnings("unchecked")
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.g();
    }

    /**
     * The request is built directly rather than through the base. This manager's a and b are
     * passed as the glide and context arguments of GlideRequest.
     */
    public <ResourceType> GlideRequest<ResourceType> asType(
            Class<ResourceType> resourceClass) {
        return new GlideRequest<>(a, this, resourceClass, b);
    }

    /**
     * The cast to GlideRequest<Drawable> holds only while the base creates requests through this
     * class's overrides.
     */
    @SuppressWarnings("unchecked")
    public GlideRequest<Drawable> loadUri(Uri arg1) {
        return (GlideRequest<Drawable>) super.a(arg1);
    }

    @SuppressWarnings("unchecked")
    public GlideRequest<Drawable> loadString(String arg1) {
        return (GlideRequest<Drawable>) super.a(arg1);
    }
}
