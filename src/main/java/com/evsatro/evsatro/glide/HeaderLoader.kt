package com.evsatro.evsatro.glide

import android.net.Uri
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.model.ModelLoader
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.cache
import com.evsatro.evsatro.work.Prefs
import runtime.AppRuntime
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import java.io.InputStream

class HeaderLoader(modelLoader: ModelLoader<GlideUrl, InputStream>) :
        BaseGlideUrlLoader<String/* = kotlin.String */>(modelLoader) {
    override fun getUrl(model: String/* = kotlin.String */, width: Int, height: Int, options: Options): String {
        return model
    }

    /**
     * Accepts every String model. getUrl passes it through unchanged.
     */
    override fun handles(model: String/* = kotlin.String */): Boolean = true

    override fun getHeaders(model: String/* = kotlin.String */, width: Int, height: Int, options: Options): Headers? {
        // The headers are built once and shared by all later requests until cache is reset.
        // While no token is stored, or the image is on another host than the backend, headers
        // without it are returned and not cached.
        if (!Uri.parse(model).host.equals(Uri.parse(AppRuntime.getBaseUrl()).host, ignoreCase = true)) {
            return LazyHeaders.Builder().addHeader("User-Agent", CommonUtils.getUserAgent()).build()
        }
        if (cache == null) {
            val builder = LazyHeaders.Builder()
            val loginToken: String = Prefs.getToken()
                    ?: return LazyHeaders.Builder().addHeader("User-Agent", CommonUtils.getUserAgent()).build()
            builder.addHeader("Mountbit-Auth", loginToken)
            builder.addHeader("User-Agent", CommonUtils.getUserAgent())
            cache = builder.build()
        }
        return cache!!
    }
}
