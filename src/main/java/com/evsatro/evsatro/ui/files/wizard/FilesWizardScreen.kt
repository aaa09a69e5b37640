/*
 * Names the wizard's two screens, main and import.
 */
package com.evsatro.evsatro.ui.files.wizard

enum class FilesWizardScreen {
    MAIN,
    IMPORT
}
