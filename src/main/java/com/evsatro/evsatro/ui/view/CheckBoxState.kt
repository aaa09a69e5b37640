/*
 * Three display states of CustomCheckBox, each shown with its own drawable.
 */
package com.evsatro.evsatro.ui.view

enum class CheckBoxState {
    CHECKED, UNCHECKED, SEMICHECKED
}
