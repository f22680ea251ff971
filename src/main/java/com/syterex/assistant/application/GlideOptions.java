package com.syterex.assistant.application;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Priority;

/**
 * Request options whose builder methods return this type.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    /**
     * Each named method must call its super method explicitly. It overrides the base method of
     * the same name, so dropping super would recurse forever. The casts hold only while the
     * base returns an instance of this class.
     */
    @SuppressWarnings("unchecked")
    public final GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions dontTransform() {
        return (GlideOptions) super.dontTransform();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions centerInside() {
        return (GlideOptions) super.centerInside();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions circleCrop() {
        return (GlideOptions) super.circleCrop();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions dontAnimate() {
        return (GlideOptions) super.dontAnimate();
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions sizeMultiplier(float arg1) {
        return (GlideOptions) super.sizeMultiplier(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions override(int arg1, int arg2) {
        return (GlideOptions) super.override(arg1, arg2);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions downsample(DownsampleStrategy arg1) {
        return (GlideOptions) super.downsample(arg1);
    }

    /**
     * Here T ties the option to its value type.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final <T> GlideOptions set(Option<T> arg1, T arg2) {
        return (GlideOptions) super.set(arg1, arg2);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions transform(Transformation<Bitmap> arg1) {
        return (GlideOptions) super.transform(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions apply(com.bumptech.glide.request.RequestOptions arg1) {
        return (GlideOptions) super.apply(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions priority(Priority arg1) {
        return (GlideOptions) super.priority(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy arg1) {
        return (GlideOptions) super.diskCacheStrategy(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions format(DecodeFormat arg1) {
        return (GlideOptions) super.format(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions decode(Class<?> arg1) {
        return (GlideOptions) super.decode(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions skipMemoryCache(boolean arg1) {
        return (GlideOptions) super.skipMemoryCache(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions onlyRetrieveFromCache(boolean arg1) {
        return (GlideOptions) super.onlyRetrieveFromCache(arg1);
    }
}
