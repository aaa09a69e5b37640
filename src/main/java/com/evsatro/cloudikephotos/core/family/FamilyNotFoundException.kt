/*
 * Signals a missing family; catching IllegalStateException also catches it.
 */
package com.evsatro.cloudikephotos.core.family

class FamilyNotFoundException(message: String? = null) : IllegalStateException(message)
