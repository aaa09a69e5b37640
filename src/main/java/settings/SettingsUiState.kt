package settings

/**
 * State of the settings screen. The screen reads its values from Prefs each time it is shown, so
 * the initial state is the only one.
 */
enum class SettingsUiState {
    Initial
}
