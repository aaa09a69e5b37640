/*
 * Declares a zero-argument function type whose result R is covariant.
 */
package functions

public interface Function0<out R> : Function<R> {
    public abstract operator fun invoke(): R
}
