/*
 * When invoked, clears the cached file path of one upload model by setting its cachePath to null.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import kotlin.jvm.functions.Function0

/**
 * Holds the model it was built with, so every invocation clears that same model.
 */
internal class ClearCachePathLambda(private val model: FileUploadModel) : Function0<Unit> {
    override fun invoke() {
        clearCachePath()
    }

    private fun clearCachePath() {
        model.cachePath = null
    }
}
