/*
 * Marker type that callers pass where a FinalizeFileTransaction is expected.
 */
package app.activity.contracts

class ContentInput : FinalizeFileTransaction
