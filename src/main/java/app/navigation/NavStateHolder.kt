/*
 * Pairs a destination id with pending and saved arguments, both initially null.
 */
package app.navigation

import android.os.Bundle

class NavStateHolder(
    @JvmField val destinationId: Int
) {
    @JvmField var pendingArgs: PendingArgs? = null
    @JvmField var savedArgs: Bundle? = null
}
