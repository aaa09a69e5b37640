package com.evsatro.evsatro.glide

import android.content.Context
import com.bumptech.glide.Registry
import com.bumptech.glide.Glide
import com.bumptech.glide.module.AppGlideModule
import java.io.InputStream

class GlideModuleWithHeaders : AppGlideModule() {
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Registers HeaderLoaderFactory for String models.
        registry.prepend(String::class.java, InputStream::class.java, HeaderLoaderFactory())
    }
}
