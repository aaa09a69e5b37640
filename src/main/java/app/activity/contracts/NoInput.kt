/*
 * Shared single instance of a FinalizeFileTransaction with no data.
 */
package app.activity.contracts

object NoInput : FinalizeFileTransaction
