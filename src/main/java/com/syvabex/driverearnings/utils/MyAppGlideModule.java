/*
 * Subclasses Glide's AppGlideModule and overrides nothing, adding no configuration.
 */
package com.syvabex.driverearnings.utils;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {
}
