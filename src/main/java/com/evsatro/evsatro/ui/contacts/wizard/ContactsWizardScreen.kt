/*
 * The two wizard screens the contacts action sheet switches between.
 */
package com.evsatro.evsatro.ui.contacts.wizard

enum class ContactsWizardScreen {
    MAIN,
    DAILY_BACKUP
}
