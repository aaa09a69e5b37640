/*
 * Supplies, as a no-argument function, the activity's default view-model creation extras, read
 * anew on each call.
 */
package com.evsatro.evsatro.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class DefaultCreationExtrasLambda(private val activity: ComponentActivity) : Function0<CreationExtras> {
    override fun invoke() = activity.defaultViewModelCreationExtras
}
