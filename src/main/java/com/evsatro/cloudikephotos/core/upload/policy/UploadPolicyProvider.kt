/*
 * Declares how an upload id gets a policy: ALL_MEDIA, PHOTOS_THEN_VIDEOS or PHOTOS_ONLY.
 */
package com.evsatro.cloudikephotos.core.upload.policy

interface UploadPolicyProvider {

    enum class Policy {
        ALL_MEDIA, PHOTOS_THEN_VIDEOS, PHOTOS_ONLY
    }

    fun registerAndGetPolicy(id: String): Policy

    fun unregisterPolicy(id: String)
}
