/*
 * Delivers each set value once per observer. observe registers a PendingObserver wrapper and keeps
 * it in a list, and setValue marks every wrapper pending before dispatch, so observers added
 * afterwards skip the old value.
 */
package app.ui.shared

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleLiveEvent<T: ConsumableValue<*>>: MutableLiveData<T>() {

    private val observers = ArrayList<Observer<in T>>()

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val pendingObserver = PendingObserver<T>(observer)
        observers.add(pendingObserver)
        super.observe(owner, pendingObserver)
    }

    override fun removeObserver(observer: Observer<in T>) {
        // Raw observers are matched to their wrapper, since only wrappers are registered with the
        // base class.
        if (observer !is PendingObserver<*>) {
            observers.firstOrNull { (it as PendingObserver<*>).observer == observer }?.also {
                observers.remove(it)
                super.removeObserver(it)
            }
        } else {
            observers.remove(observer)
            super.removeObserver(observer)
        }
    }

    override fun observeForever(observer: Observer<in T>) {
        // Always throws; only lifecycle-bound observation is accepted.
        throw NullPointerException()
    }

    override fun setValue(value: T) {
        observers.forEach { (it as PendingObserver<*>).pending = true }
        super.setValue(value)
    }
}
