/*
 * Resolves a view model on first read. That read builds a ViewModelProvider from the store,
 * factory and extras producers, fetches the model by class and caches it. Later reads return the
 * cache without calling any producer again.
 */
package androidx.lifecycle

import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

public class ViewModelLazy<VM : ViewModel> public constructor(
  private val viewModelClass: KClass<VM>,
  private val storeProducer: Function0<ViewModelStore>,
  private val factoryProducer: Function0<ViewModelProvider.Factory>,
  private val extrasProducer: Function0<CreationExtras>
) : Lazy<VM> {
  private var cached: VM? = null

  public override val value: VM
    get() {
      var viewModel: VM? = cached
      return if (viewModel == null) {
        // The factory producer runs before the store producer, then the extras producer.
        val factory = factoryProducer.invoke()
        val store = storeProducer.invoke()
        ViewModelProvider(
            store,
            factory,
            extrasProducer.invoke()
            )
            .get(viewModelClass.java)
            .also {
              cached = it
            }
      } else {
        viewModel
      }
    }

  /**
   * True only once value has been read at least once.
   */
  public override fun isInitialized(): Boolean = cached != null
}
