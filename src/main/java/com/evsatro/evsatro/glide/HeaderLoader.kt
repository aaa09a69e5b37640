package com.evsatro.evsatro.glide

import c3.f_2
import c3.g_2
import c3.i_2
import c3.n
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.cachedValue
import com.evsatro.evsatro.work.Prefs
import d3.a_2
import options.e_2
import java.io.InputStream

class HeaderLoader(modelLoader: n<f_2, InputStream>) :
        a_2<String/* = kotlin.String */>(modelLoader) {
    override fun getUrl(model: String/* = kotlin.String */, width: Int, height: Int, options: e_2): String {
        return model
    }

    /**
     * Accepts every String model. getUrl passes it through unchanged.
     */
    override fun handles(model: String/* = kotlin.String */): Boolean = true

    override fun getHeaders(model: String/* = kotlin.String */, width: Int, height: Int, options: e_2): g_2? {
        // The headers are built once and shared by all later requests until cachedValue is reset.
        // The first build throws if Prefs.l() is null.
        if (cachedValue == null) {
            val builder = i_2.a_2()
            val loginToken: String = Prefs.l()!!
            builder.a("Mountbit-Auth", loginToken)
            builder.a("User-Agent", CommonUtils.getUserAgent())
            builder.a = true
            cachedValue = i_2(builder.b)
        }
        return cachedValue!!
    }
}
