/*
 * Gets Glide's request manager for a context or an activity and casts it to GlideRequestManager,
 * which only succeeds when Glide is set up to create that subclass.
 */
package com.syvabex.driverearnings.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideUtils {
    public static GlideRequestManager getRequestManager(Context context) {
        return (GlideRequestManager) Glide.with(context);
    }

    public static GlideRequestManager getRequestManagerForActivity(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }
}
