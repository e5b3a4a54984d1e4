package com.syvabex.driverearnings.utils;

import android.content.Context;

import androidx.fragment.app.e_2;

import com.bumptech.glide.c_2;

public final class GlideUtils {
    /**
     * The cast throws ClassCastException unless the returned manager is a GlideRequestManager.
     */
    public static GlideRequestManager getRequestManager(Context context) {
        return (GlideRequestManager) c_2.t(context);
    }

    public static GlideRequestManager getRequestManagerForFragment(e_2 fragment) {
        return (GlideRequestManager) c_2.u(fragment);
    }
}
