/*
 * Holds either a deep-link request or a hash type with two byte arrays in the same three loosely
 * typed fields. Variant 0 holds the deep link's URI, action and MIME type, given directly or taken
 * from an Intent. Variant 1 holds the hash type and the two arrays, and variant tells readers how
 * to cast the fields.
 */
package app.navigation

import android.content.Intent
import android.net.Uri
import com.google.crypto.tink.subtle.Enums
import java.io.Serializable
import request.NavRequest

class NavDeepLinkRequest : NavRequest {
    @JvmField var variant: Int
    @JvmField val uri: Comparable<*>?
    @JvmField val action: Serializable?
    @JvmField val mimeType: Serializable?

    constructor(uri: Uri?, action: String?, mimeType: String?) {
        variant = 0
        this.uri = uri
        this.action = action
        this.mimeType = mimeType
    }

    constructor(intent: Intent) : this(intent.data, intent.action, intent.type)

    constructor(hashType: Enums.HashType, arr1: ByteArray, arr2: ByteArray) {
        variant = 1
        uri = hashType
        // Both arrays are copied, so later changes to the caller's arrays do not alter this
        // request.
        action = arr1.copyOf()
        mimeType = arr2.copyOf()
    }

    /**
     * Only variant 0 gets a readable form, and null parts are left out. For example, action VIEW
     * with no URI or MIME type gives "NavDeepLinkRequest{ action=VIEW }". Variant 1 falls back to
     * the superclass toString.
     */
    override fun toString(): String {
        when (variant) {
            0 -> {
                val sb = StringBuilder("NavDeepLinkRequest{")
                val requestUri = uri as Uri?
                if (requestUri != null) {
                    sb.append(" uri=")
                    sb.append(requestUri.toString())
                }
                val requestAction = action as String?
                if (requestAction != null) {
                    sb.append(" action=")
                    sb.append(requestAction)
                }
                val requestMimeType = mimeType as String?
                if (requestMimeType != null) {
                    sb.append(" mimetype=")
                    sb.append(requestMimeType)
                }
                sb.append(" }")
                return sb.toString()
            }
            else -> return super.toString()
        }
    }
}
