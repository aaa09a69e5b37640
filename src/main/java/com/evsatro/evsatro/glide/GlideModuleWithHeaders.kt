package com.evsatro.evsatro.glide

import android.content.Context
import com.bumptech.glide.Registry
import com.bumptech.glide.c_2
import m3.a_2

class GlideModuleWithHeaders : a_2() {
    override fun registerComponents(context: Context, glide: c_2, registry: Registry) {
        // Registers HeaderLoaderFactory for String models.
        registry.h(String::class.java, HeaderLoaderFactory())
    }
}
