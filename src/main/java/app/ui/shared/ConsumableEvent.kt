package app.ui.shared

/**
 * A one-shot event for flows and LiveData: each event is handled by the first collector that
 * takes its content.
 */
open class ConsumableEvent<T>(content: T?) : ConsumableValue<T>(content)
