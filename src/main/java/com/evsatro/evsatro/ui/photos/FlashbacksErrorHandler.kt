/*
 * Error callback that reports each throwable to App.logException with one fixed context label.
 */
package com.evsatro.evsatro.ui.photos

import com.evsatro.evsatro.App

object FlashbacksErrorHandler : Function1<Throwable, Unit> {
    override fun invoke(it: Throwable) {
        App.logException(it, "createObservableForPhotosWithBackendIds")
    }
}
