package id

import android.view.KeyEvent
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/**
 * Editor actions of a TextView as an Observable (what RxBinding's editorActions gives): an action
 * id for which [handled] is true is emitted and consumed; other actions go on to the view's
 * default handling. Subscribe on the main thread; disposing removes the listener.
 */
class EditorActionSource(
    private val view: TextView,
    private val handled: (Int) -> Boolean,
) : Observable<Int>() {

    override fun subscribeActual(observer: Observer<in Int>) {
        val listener = Listener(view, handled, observer)
        observer.onSubscribe(listener)
        view.setOnEditorActionListener(listener)
    }

    private class Listener(
        private val view: TextView,
        private val handled: (Int) -> Boolean,
        private val observer: Observer<in Int>,
    ) : MainThreadDisposable(), TextView.OnEditorActionListener {

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (isDisposed) return false
            return try {
                if (handled(actionId)) {
                    observer.onNext(actionId)
                    true
                } else false
            } catch (e: Exception) {
                // A failing check ends the stream, as in RxBinding.
                observer.onError(e)
                dispose()
                false
            }
        }

        override fun onDispose() {
            view.setOnEditorActionListener(null)
        }
    }
}
