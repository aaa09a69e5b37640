/*
 * Error callback that logs each throwable with a fixed context label.
 */
package com.evsatro.evsatro.ui.photos

import com.evsatro.evsatro.App

object SharedWithMeErrorHandler : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        App.logException(it, "fetchAlbumsSharedWithMe")
    }
}
