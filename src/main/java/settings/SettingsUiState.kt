package settings

/**
 * What the settings screen's view model holds; it starts at Initial.
 */
sealed class SettingsUiState {
    object Initial : SettingsUiState()
}
