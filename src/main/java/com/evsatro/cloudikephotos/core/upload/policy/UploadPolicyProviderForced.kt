/*
 * Gives every id ALL_MEDIA, keeps no registrations, and makes unregistering do nothing.
 */
package com.evsatro.cloudikephotos.core.upload.policy

class UploadPolicyProviderForced : UploadPolicyProvider {
    override fun registerAndGetPolicy(id: String): UploadPolicyProvider.Policy {
        return UploadPolicyProvider.Policy.ALL_MEDIA
    }

    override fun unregisterPolicy(id: String) {

    }
}
