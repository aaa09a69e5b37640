package com.evsatro.evsatro.glide

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream

class HeaderLoaderFactory: ModelLoaderFactory<String/* = kotlin.String */, InputStream> {
    /**
     * Each HeaderLoader delegates to the GlideUrl-to-InputStream loader taken from multiFactory.
     */
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<String, InputStream> =
            HeaderLoader(multiFactory.build(GlideUrl::class.java, InputStream::class.java))

    override fun teardown() {}
}
