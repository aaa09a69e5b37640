package com.evsatro.evsatro.ui.more.about

/**
 * Fixed values of the app's operator.
 */
object Evsatro {
    /** Where the about screen's feedback mail goes (the operator's support address). */
    const val FEEDBACK_MAIL = "feedback@example.com"
}
