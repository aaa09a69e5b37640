/*
 * Names the two wizard screens, timeline albums and auto-upload settings.
 */
package com.evsatro.evsatro.ui.photos.wizard

enum class PhotosWizardScreen {
    TIMELINE_ALBUMS,
    AUTOUPLOAD_SETTINGS
}
