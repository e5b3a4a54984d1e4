package com.bumptech.glide;

import android.content.Context;

import com.syvabex.driverearnings.utils.GlideRequestManager;
import com.syvabex.driverearnings.utils.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The class Glide loads by name to find the app's Glide module (what Glide's annotation processor
 * writes): it hands Glide MyAppGlideModule and a factory making GlideRequestManager, so that
 * Glide.with() returns GlideRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequestManager::new;
    }
}
