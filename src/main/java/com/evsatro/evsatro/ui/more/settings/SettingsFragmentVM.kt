/*
 * Hilt view model that holds a settings UI state flow, starting at SettingsUiState.Initial and
 * exposed read-only through state.
 */
package com.evsatro.evsatro.ui.more.settings

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import settings.SettingsUiState

@HiltViewModel
class SettingsFragmentVM @Inject constructor(

) : ViewModel() {
    private val impl = MutableStateFlow(SettingsUiState.Initial)
    val state = impl.asStateFlow()
}
