package com.evsatro.cloudikecontacts.di

import javax.inject.Scope

/**
 * One instance per ContactComponent.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ContactScope
