package com.syvabex.driverearnings.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.c_2;
import com.bumptech.glide.r.f_2;

/**
 * Request manager that hands out GlideRequestBuilder and GlideRequestOptions in place of the base
 * types.
 */
public class GlideRequestManager extends com.bumptech.glide.k {
    public GlideRequestManager(
            c_2 glide,
            com.bumptech.glide.o.h lifecycle,
            com.bumptech.glide.o.m treeNode,
            Context context
    ) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> k(Class<ResourceType> resourceType) {
        return new GlideRequestBuilder<>(s, this, resourceType, t);
    }

    @Override
    public GlideRequestBuilder<Bitmap> l() {
        return (GlideRequestBuilder<Bitmap>) super.l();
    }

    @Override
    public GlideRequestBuilder<Drawable> m() {
        return (GlideRequestBuilder<Drawable>) super.m();
    }

    @Override
    public GlideRequestBuilder<Drawable> r(Uri bitmap) {
        return (GlideRequestBuilder<Drawable>) super.r(bitmap);
    }

    /**
     * Not an override. It forwards to super.t and narrows the result.
     */
    public GlideRequestBuilder<Drawable> loadString(String string) {
        return (GlideRequestBuilder<Drawable>) super.t(string);
    }

    @Override
    protected void y(f_2 requestOptions) {
        // Options of any other class are wrapped via a new GlideRequestOptions, so only that
        // subtype is passed up.
        super.y(requestOptions instanceof GlideRequestOptions ? requestOptions : new GlideRequestOptions().a(requestOptions));
    }
}
