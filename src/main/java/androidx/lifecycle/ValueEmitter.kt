/*
 * Declares one suspending call that hands a single value onward.
 */
package androidx.lifecycle

public interface ValueEmitter<T> {
  public suspend fun emit(`value`: T): Unit
}
