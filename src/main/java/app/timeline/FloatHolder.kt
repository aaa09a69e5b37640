/*
 * Mutable scale value paired with a fixed integer key, with scale starting at 0.
 */
package app.timeline

class FloatHolder(val key: Int) {
    var scale: Float = 0.toFloat()
}
