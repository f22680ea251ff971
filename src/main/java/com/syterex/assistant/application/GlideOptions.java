/*
 * Narrows Glide's RequestOptions so chained option calls keep the GlideOptions type. Each method
 * calls the base method of the same name and casts the result back. GlideRequests relies on this
 * when it turns any plain RequestOptions into GlideOptions with new GlideOptions().apply(options).
 */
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

    /**
     * centerCrop, fitCenter, centerInside and circleCrop each select one bitmap transformation for
     * how the decoded image fits its target.
     */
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

    /**
     * The multiplier scales the target size, so 0.5 on a 200 by 100 target asks for 100 by 50.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * The fixed width and height replace the size the target would otherwise report.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions downsample(DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    /**
     * Here T ties the option to its value type.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final <T> GlideOptions set(Option<T> option, T value) {
        // Because option and value share T, passing an Option<Integer> with a String value fails
        // to compile instead of failing at load time.
        return (GlideOptions) super.set(option, value);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions transform(Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    /**
     * Merges the given options into these; the result stays GlideOptions even when the argument is
     * a plain RequestOptions.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions apply(com.bumptech.glide.request.RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    /**
     * Orders this request against others waiting to load, so Priority.HIGH goes ahead of
     * Priority.LOW.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    /**
     * Picks the pixel format to decode into, such as DecodeFormat.PREFER_RGB_565.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions format(DecodeFormat format) {
        return (GlideOptions) super.format(format);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions decode(Class<?> resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    /**
     * skipMemoryCache(true) bypasses the in-memory cache, while onlyRetrieveFromCache(true) lets a
     * load succeed only from a cache and fail otherwise.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.skipMemoryCache(skip);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideOptions) super.onlyRetrieveFromCache(flag);
    }
}
