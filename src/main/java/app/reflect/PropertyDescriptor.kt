package app.reflect

/**
 * Combines PropertyGetter and Indexed into one descriptor type for properties.
 */
interface PropertyDescriptor<V> : PropertyGetter<V>, Indexed<V>
