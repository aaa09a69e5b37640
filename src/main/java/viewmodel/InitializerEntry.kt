package viewmodel

import androidx.lifecycle.ViewModel

/**
 *  Pairs a ViewModel class with the initializer that creates it, for [InitializerViewModelFactory].
 *
 *  @param initializer The initializer that will be called with CreationExtras,
 *  that can supply some extra information to construct our ViewModel.
 */
class InitializerEntry<T : ViewModel>  constructor(
    val viewModelClass: Class<T>,
    val initializer: (extras: CreationExtras) -> T
)
