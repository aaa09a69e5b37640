package com.bumptech.glide;

import android.content.Context;

import com.evsatro.evsatro.glide.GlideModuleWithHeaders;

/**
 * The app's Glide module as Glide looks it up, by this name, on its first use: hands Glide's
 * options and registry to GlideModuleWithHeaders, so image links are fetched with the session's
 * headers.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideModuleWithHeaders appGlideModule = new GlideModuleWithHeaders();

    public GeneratedAppGlideModuleImpl(Context context) {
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
}
