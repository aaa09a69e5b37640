package app.connection

import com.evsatro.evsatro.tool.CommonUtils

/**
 * What the app keeps in memory for the signed-in session and drops on logout: the user id that
 * request ids carry (CommonUtils.userId), read back from the preferences for the next user.
 */
class SessionCache {
    fun clear() {
        CommonUtils.userId = null
    }

    companion object {
        @JvmField
        val instance = SessionCache()
    }
}
