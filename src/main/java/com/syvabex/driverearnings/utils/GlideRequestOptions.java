package com.syvabex.driverearnings.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.g;
import com.bumptech.glide.r.a_2;
import com.bumptech.glide.r.f_2;

/**
 * Each override only calls super and narrows the return type, so chained calls keep
 * GlideRequestOptions.
 */
public final class GlideRequestOptions extends f_2 implements Cloneable {
    /**
     * Every cast in this class throws ClassCastException if super returns an object that is not a
     * GlideRequestOptions.
     */
    @Override
    public GlideRequestOptions Y(int overrideWidth, int overrideHeight) {
        return (GlideRequestOptions) super.Y(overrideWidth, overrideHeight);
    }

    @Override
    public GlideRequestOptions Z(int errorId) {
        return (GlideRequestOptions) super.Z(errorId);
    }

    @Override
    public GlideRequestOptions a0(g priority) {
        return (GlideRequestOptions) super.a0(priority);
    }

    @Override
    public <Y> GlideRequestOptions e0(com.bumptech.glide.load.h<Y> option, Y value) {
        return (GlideRequestOptions) super.e0(option, value);
    }

    @Override
    public GlideRequestOptions f0(com.bumptech.glide.load.g key) {
        return (GlideRequestOptions) super.f0(key);
    }

    @Override
    public GlideRequestOptions g0(float sizeMultiplier) {
        return (GlideRequestOptions) super.g0(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions h0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.h0(skipMemoryCache);
    }

    @Override
    public GlideRequestOptions i0(com.bumptech.glide.load.m<Bitmap> transformation) {
        return (GlideRequestOptions) super.i0(transformation);
    }

    @Override
    public GlideRequestOptions m0(boolean isCacheable) {
        return (GlideRequestOptions) super.m0(isCacheable);
    }

    @Override
    public GlideRequestOptions a(a_2<?> requestOptions) {
        return (GlideRequestOptions) super.a(requestOptions);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    /**
     * The result is cast like the others, so it must come back as a GlideRequestOptions.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions e(Class<?> decodeClass) {
        return (GlideRequestOptions) super.e(decodeClass);
    }

    @Override
    public GlideRequestOptions g(com.bumptech.glide.load.o.j strategy) {
        return (GlideRequestOptions) super.g(strategy);
    }

    @Override
    public GlideRequestOptions h(com.bumptech.glide.load.q.d.m strategy) {
        return (GlideRequestOptions) super.h(strategy);
    }

    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    @Override
    public GlideRequestOptions S() {
        return (GlideRequestOptions) super.S();
    }

    @Override
    public GlideRequestOptions T() {
        return (GlideRequestOptions) super.T();
    }

    @Override
    public GlideRequestOptions U() {
        return (GlideRequestOptions) super.U();
    }
}
