package common

/**
 * Boxes a value so that a StateFlow emits it again even when it equals the previous one.
 */
class Wrapper<T>(val value: T)
