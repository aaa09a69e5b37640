package com.evsatro.cloudikephotos.core.timeline

import vd.b_2

/**
 * Each subclass must supply a string id and its own internal disposable.
 */
abstract class OperationBase {
    abstract fun getId(): String
    internal abstract val disposable: b_2
}
