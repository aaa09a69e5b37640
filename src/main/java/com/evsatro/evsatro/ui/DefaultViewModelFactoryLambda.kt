/*
 * Supplies, as a no-argument function, the activity's default view-model factory, read anew on
 * each call.
 */
package com.evsatro.evsatro.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class DefaultViewModelFactoryLambda(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke() = activity.defaultViewModelProviderFactory
}
