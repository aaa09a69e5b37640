/*
 * Runtime-retained Dagger scope used by the manager-level component.
 */
package com.evsatro.cloudikecleaner.dagger

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class CleanerManagerScope
