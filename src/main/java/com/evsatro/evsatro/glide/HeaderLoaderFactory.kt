package com.evsatro.evsatro.glide

import c3.f_2
import c3.n
import c3.o_2
import c3.r_2
import java.io.InputStream

class HeaderLoaderFactory: o_2<String/* = kotlin.String */, InputStream> {
    /**
     * Each HeaderLoader delegates to the f_2-to-InputStream loader taken from multiFactory.
     */
    override fun build(multiFactory: r_2): n<String, InputStream> =
            HeaderLoader(multiFactory.b(f_2::class.java, InputStream::class.java))

    override fun teardown() {}
}
