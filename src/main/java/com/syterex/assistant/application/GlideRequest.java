package com.syterex.assistant.application;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Request builder whose builder methods return this type.
 *
 * @param <TranscodeType> The type of resource this request loads.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    GlideRequest(com.bumptech.glide.Glide glide, RequestManager requestManager,
            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * From Glide 4.9 the request builder holds its options itself, so the strategy is set on it.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    /**
     * The casts hold only while the base returns a GlideRequest.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(Uri arg1) {
        return (GlideRequest<TranscodeType>) super.load(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> apply(com.bumptech.glide.request.RequestOptions arg1) {
        return (GlideRequest<TranscodeType>) super.apply(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(Object arg1) {
        return (GlideRequest<TranscodeType>) super.load(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(String arg1) {
        return (GlideRequest<TranscodeType>) super.load(arg1);
    }

    /**
     * This follows the same pattern as diskCacheStrategy.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> centerCrop() {
        return (GlideRequest<TranscodeType>) super.centerCrop();
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> clone() {
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
