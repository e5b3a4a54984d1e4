package com.syvabex.driverearnings.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g;
import com.bumptech.glide.r.a_2;
import com.bumptech.glide.r.e_2;

/**
 * Builder whose overrides only call super and narrow the return type, so chained calls stay
 * GlideRequestBuilder.
 */
public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.j<TranscodeType> implements Cloneable {
    /**
     * Package-private; GlideRequestManager.k creates these instances.
     */
    GlideRequestBuilder(
            c_2 glide,
            com.bumptech.glide.k requestManager,
            Class<TranscodeType> transcodeClass,
            Context context
    ) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * The generic casts are unchecked. Only the class is checked at runtime, never TranscodeType,
     * and any mismatch shows up later where the result is used.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> n0(e_2<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.n0(requestListener);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(a_2<?> requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * Not an override. It just returns super.c() narrowed to this type.
     */
    public GlideRequestBuilder<TranscodeType> cloneRequest() {
        return (GlideRequestBuilder<TranscodeType>) super.c();
    }

    /**
     * The cast throws ClassCastException unless super.clone returns a GlideRequestBuilder.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> e(Class<?> decodeClass) {
        return (GlideRequestBuilder<TranscodeType>) super.e(decodeClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g(com.bumptech.glide.load.o.j strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.g(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h(com.bumptech.glide.load.q.d.m strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.h(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> A0(Uri uri) {
        return (GlideRequestBuilder<TranscodeType>) super.A0(uri);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> B0(Object model) {
        return (GlideRequestBuilder<TranscodeType>) super.B0(model);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> C0(String string) {
        return (GlideRequestBuilder<TranscodeType>) super.C0(string);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> S() {
        return (GlideRequestBuilder<TranscodeType>) super.S();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> T() {
        return (GlideRequestBuilder<TranscodeType>) super.T();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> U() {
        return (GlideRequestBuilder<TranscodeType>) super.U();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> Y(int overrideWidth, int overrideHeight) {
        return (GlideRequestBuilder<TranscodeType>) super.Y(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> Z(int errorId) {
        return (GlideRequestBuilder<TranscodeType>) super.Z(errorId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a0(g priority) {
        return (GlideRequestBuilder<TranscodeType>) super.a0(priority);
    }

    @Override
    public <Y> GlideRequestBuilder<TranscodeType> e0(com.bumptech.glide.load.h<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.e0(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> f0(com.bumptech.glide.load.g key) {
        return (GlideRequestBuilder<TranscodeType>) super.f0(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> g0(float sizeMultiplier) {
        return (GlideRequestBuilder<TranscodeType>) super.g0(sizeMultiplier);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> h0(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.h0(skipMemoryCache);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> i0(com.bumptech.glide.load.m<Bitmap> transformation) {
        return (GlideRequestBuilder<TranscodeType>) super.i0(transformation);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> m0(boolean isCacheable) {
        return (GlideRequestBuilder<TranscodeType>) super.m0(isCacheable);
    }
}
