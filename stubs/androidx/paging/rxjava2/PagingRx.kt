// Stand-in for androidx.paging:paging-rxjava2, which the registry does not serve: the one member the
// code calls, Pager.observable, built the way the library builds it (the Pager's flow as an Observable).
package androidx.paging.rxjava2

import androidx.paging.Pager
import androidx.paging.PagingData
import io.reactivex.Observable
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.rx2.asObservable

val <Key : Any, Value : Any> Pager<Key, Value>.observable: Observable<PagingData<Value>>
    get() = flow.conflate().asObservable()
