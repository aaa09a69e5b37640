/*
 * Holds one value of any type, null included, with data-class value equality.
 */
package com.evsatro.cloudikephotos.core.utils

data class Optional<M>(val value: M)
