package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 *  [ViewModelProvider.Factory] that creates ViewModels with the given [InitializerEntry]s.
 *
 *  @param initializers The [InitializerEntry]
 *  that will be used to create ViewModels.
 *
 *  If more than one [InitializerEntry] matches the requested class, the last one is used.
 */
class InitializerViewModelFactory(
    vararg val initializers: InitializerEntry<*>,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // Every matching entry's initializer runs, but each match replaces the earlier result, so
        // the last matching entry wins.
        val viewModel = initializers.fold(null as? T) { acc, initializer ->
            if (initializer.viewModelClass == modelClass) {
                initializer.initializer(extras) as? T
            } else {
                acc
            }
        }
        // Throws when no entry's class equals modelClass, including when the factory was built
        // with no entries.
        return viewModel
            ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}
