/*
 * A RequestManager whose builders are GlideRequestBuilder instances. as() constructs them
 * directly, and asBitmap, asDrawable and load(Uri) cast what the superclass returns, which
 * succeeds only when the superclass builds through as().
 */
package com.syvabex.driverearnings.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequestManager extends com.bumptech.glide.RequestManager {
    public GlideRequestManager(
            Glide glide,
            com.bumptech.glide.manager.Lifecycle lifecycle,
            com.bumptech.glide.manager.RequestManagerTreeNode treeNode,
            Context context
    ) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceType) {
        return new GlideRequestBuilder<>(glide, this, resourceType, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    /**
     * Not an override. It forwards to super.load and narrows the result.
     */
    public GlideRequestBuilder<Drawable> loadString(String string) {
        // load(String) itself is not overridden, so calling it on this type still yields a plain
        // RequestBuilder.
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options that are already GlideRequestOptions pass through unchanged. Any other
        // RequestOptions is copied onto a fresh GlideRequestOptions, so the options stored here
        // have the subclass type.
        super.setRequestOptions(requestOptions instanceof GlideRequestOptions ? requestOptions : new GlideRequestOptions().apply(requestOptions));
    }
}
