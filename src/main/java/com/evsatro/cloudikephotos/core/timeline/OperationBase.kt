/*
 * Base for operations with a string id and a module-internal disposable.
 */
package com.evsatro.cloudikephotos.core.timeline

import io.reactivex.disposables.Disposable

abstract class OperationBase {
    abstract val id: String
    internal abstract val disposable: Disposable
}
