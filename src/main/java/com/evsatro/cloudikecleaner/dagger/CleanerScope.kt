/*
 * Runtime-retained Dagger scope shared by the cleaner component and its bindings.
 */
package com.evsatro.cloudikecleaner.dagger

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class CleanerScope
