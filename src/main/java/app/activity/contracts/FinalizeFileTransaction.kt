package app.activity.contracts

/**
 * The input kinds of the contracts here: ContentInput or NoInput. Sealed, so validateInput covers
 * them all.
 */
sealed interface FinalizeFileTransaction
