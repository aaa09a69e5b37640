/*
 * Each invocation allocates a new, zero-filled byte array rather than reusing one.
 */
package com.evsatro.cloudikefiles.core.upload

import kotlin.jvm.functions.Function0

internal object ContentBufferLambda : Function0<ByteArray> {
    // 5 MiB buffer
    override fun invoke(): ByteArray = ByteArray(5242880)
}
