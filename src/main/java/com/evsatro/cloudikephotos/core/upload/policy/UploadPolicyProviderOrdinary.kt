/*
 * Picks an upload policy for each registered id from the upload manager's configuration, and keeps
 * the choice in a map so later calls can count how many ids hold ALL_MEDIA. Both methods are
 * synchronized on the instance, so the count, lookup and write happen as one step. Registering an
 * id again recomputes its policy, and unregistering removes it from the count.
 */
package com.evsatro.cloudikephotos.core.upload.policy

import com.evsatro.cloudikephotos.core.upload.UploadManager
import kotlin.random.Random

class UploadPolicyProviderOrdinary(
    private val uploadManager: UploadManager
) : UploadPolicyProvider {

    /**
     * Seeded with the current time in milliseconds; Random(Long) seeds its generator with the
     * low and high 32 bits.
     */
    private val random: Random by lazy {
        val s = System.currentTimeMillis()
        Random(s)
    }

    private val policyBuffer: MutableMap<String, UploadPolicyProvider.Policy> =
        mutableMapOf()

    @Synchronized
    override fun registerAndGetPolicy(id: String): UploadPolicyProvider.Policy {
        val allMediaPolicyCount = policyBuffer.values.count {
            it == UploadPolicyProvider.Policy.ALL_MEDIA
        }
        val oldValue = policyBuffer[id]

        val configuration = uploadManager.configuration
        val isVideoUploadEnabled = configuration.isVideoUploadEnabled
        val videoUploadPriority = configuration.videoUploadPriority

        val newValue: UploadPolicyProvider.Policy = if (!isVideoUploadEnabled) {
            UploadPolicyProvider.Policy.PHOTOS_ONLY
        } else if (allMediaPolicyCount in 0..1 && oldValue == UploadPolicyProvider.Policy.ALL_MEDIA) {
            UploadPolicyProvider.Policy.ALL_MEDIA
        } else if (videoUploadPriority == 0f &&
            allMediaPolicyCount == 1 &&
            oldValue != UploadPolicyProvider.Policy.ALL_MEDIA
        ) {
            UploadPolicyProvider.Policy.PHOTOS_THEN_VIDEOS
        } else if (random.nextFloat() <= videoUploadPriority) {
            UploadPolicyProvider.Policy.ALL_MEDIA
        } else {
            UploadPolicyProvider.Policy.PHOTOS_THEN_VIDEOS
        }
        policyBuffer[id] = newValue
        return newValue
    }

    @Synchronized
    override fun unregisterPolicy(id: String) {
        policyBuffer.remove(id)
    }

}
