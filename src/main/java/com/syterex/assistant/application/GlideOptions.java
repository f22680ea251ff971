package com.syterex.assistant.application;

import android.graphics.Bitmap;

import com.b.a.c.d.a.j;
import com.b.a.c.h;
import com.b.a.c.i;
import com.b.a.c.m;
import com.b.a.i_2;

/**
 * Request options whose builder methods return this type.
 */
public final class GlideOptions extends com.b.a.g.e_2 implements Cloneable {
    /**
     * Each named method must call its super method explicitly. The matching override below calls
     * the named method, so dropping super would recurse forever. The casts hold only while the
     * base returns an instance of this class.
     */
    @SuppressWarnings("unchecked")
    public final GlideOptions copy() {
        return (GlideOptions) super.a();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions dontTransform() {
        return (GlideOptions) super.d();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions centerCrop() {
        return (GlideOptions) super.e();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions fitCenter() {
        return (GlideOptions) super.f();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions centerInside() {
        return (GlideOptions) super.g();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions circleCrop() {
        return (GlideOptions) super.h();
    }

    @SuppressWarnings("unchecked")
    public final GlideOptions dontAnimate() {
        return (GlideOptions) super.i();
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions sizeMultiplier(float arg1) {
        return (GlideOptions) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions override(int arg1, int arg2) {
        return (GlideOptions) super.a(arg1, arg2);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions downsample(j arg1) {
        return (GlideOptions) super.a(arg1);
    }

    /**
     * Here T ties the option to its value type. The raw override below drops that check.
     */
    @SuppressWarnings({"unchecked", "CheckResult"})
    public final <T> GlideOptions setOption(i<T> arg1, T arg2) {
        return (GlideOptions) super.a(arg1, arg2);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions transform(m<Bitmap> arg1) {
        return (GlideOptions) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions apply(com.b.a.g.e_2 arg1) {
        return (GlideOptions) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions priority(i_2 arg1) {
        return (GlideOptions) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions diskCacheStrategy(com.b.a.c.b.i arg1) {
        return (GlideOptions) super.b(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions decodeFormat(h arg1) {
        return (GlideOptions) super.b(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions resourceClass(Class<?> arg1) {
        return (GlideOptions) super.b(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions cacheable(boolean arg1) {
        return (GlideOptions) super.a(arg1);
    }

    @SuppressWarnings({"unchecked", "CheckResult"})
    public final GlideOptions onlyRetrieveFromCache(boolean arg1) {
        return (GlideOptions) super.b(arg1);
    }

    /**
     * These overrides route the base class's own methods to the named ones above. Callers holding
     * the base type still get a GlideOptions back.
     */
    @Override
    public com.b.a.g.e_2 a() {
        return copy();
    }

    @Override
    public com.b.a.g.e_2 a(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    @Override
    public com.b.a.g.e_2 a(int width, int height) {
        return override(width, height);
    }

    @Override
    public com.b.a.g.e_2 a(j strategy) {
        return downsample(strategy);
    }

    @Override
    public com.b.a.g.e_2 a(i option, Object value) {
        return setOption(option, value);
    }

    @Override
    public com.b.a.g.e_2 a(m transformation) {
        return transform(transformation);
    }

    @Override
    public com.b.a.g.e_2 a(com.b.a.g.e_2 options) {
        return apply(options);
    }

    @Override
    public com.b.a.g.e_2 a(i_2 requestPriority) {
        return priority(requestPriority);
    }

    @Override
    public com.b.a.g.e_2 a(boolean flag) {
        return cacheable(flag);
    }

    /**
     * a and b are overloaded by parameter type only. Changing a parameter type here can silently
     * rebind a call to another overload.
     */
    @Override
    public com.b.a.g.e_2 b(com.b.a.c.b.i strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public com.b.a.g.e_2 b(h format) {
        return decodeFormat(format);
    }

    @Override
    public com.b.a.g.e_2 b(Class resource) {
        return resourceClass(resource);
    }

    @Override
    public com.b.a.g.e_2 b(boolean flag) {
        return onlyRetrieveFromCache(flag);
    }

    /**
     * clone() goes through copy(), so the result comes from the base copy path, never from
     * Object.clone.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public com.b.a.g.e_2 d() {
        return dontTransform();
    }

    @Override
    public com.b.a.g.e_2 e() {
        return centerCrop();
    }

    @Override
    public com.b.a.g.e_2 f() {
        return fitCenter();
    }

    @Override
    public com.b.a.g.e_2 g() {
        return centerInside();
    }

    @Override
    public com.b.a.g.e_2 h() {
        return circleCrop();
    }

    @Override
    public com.b.a.g.e_2 i() {
        return dontAnimate();
    }
}
