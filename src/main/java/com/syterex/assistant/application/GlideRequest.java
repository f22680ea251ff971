/*
 * Narrows Glide's RequestBuilder so chained request calls keep the GlideRequest type: each
 * override calls the base method and casts the result back. GlideRequests.as creates these
 * builders, passing its own glide and context.
 */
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
    /**
     * The constructor is package-private, so only code in this package, such as GlideRequests.as,
     * creates builders directly.
     */
    GlideRequest(com.bumptech.glide.Glide glide, RequestManager requestManager,
            Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * From Glide 4.9 the request builder holds its options itself, so the strategy is set on it.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // The cast holds only while the base returns an instance of this builder's own class.
        return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(Uri uri) {
        return (GlideRequest<TranscodeType>) super.load(uri);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> apply(com.bumptech.glide.request.RequestOptions options) {
        return (GlideRequest<TranscodeType>) super.apply(options);
    }

    /**
     * Java picks among the three load overloads at compile time, so a String held in an Object
     * variable goes through load(Object), not load(String).
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(Object model) {
        return (GlideRequest<TranscodeType>) super.load(model);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public GlideRequest<TranscodeType> load(String string) {
        return (GlideRequest<TranscodeType>) super.load(string);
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
        // Returns an independent copy, so a shared base request can be cloned and then configured
        // for each use without changing the original.
        return (GlideRequest<TranscodeType>) super.clone();
    }
}
