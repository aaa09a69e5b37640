/*
 * Contract for components that can stop their work and clear their data, where Operation pairs an
 * id with a Disposable.
 */
package com.evsatro.cloudikephotos.core.utils

import io.reactivex.disposables.Disposable

interface Feature {

    fun stopOperations()

    fun clearData()

    interface Operation {
        val id: String
        val disposable: Disposable
    }

}
