/*
 * Holds the current family and its member list for a screen. Both are fed by two subscriptions to
 * the family manager, which start as soon as the view model is created. Members reach observers
 * through LiveData, while the family is kept in a plain property that only its subscription
 * writes. Both subscriptions share one CompositeDisposable, which is disposed in onCleared.
 */
package com.evsatro.evsatro.ui.photos.family

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evsatro.evsatro.App
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.FamilyItem
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.disposables.CompositeDisposable

class ManageFamilyVM : ViewModel() {

    val disposables = CompositeDisposable()

    var family: FamilyItem? = null
        private set

    private val mutableFamilyMembers = MutableLiveData<List<FamilyMemberItem>>()
    val familyMembers: LiveData<List<FamilyMemberItem>> = mutableFamilyMembers

    init {
        disposables.add(PhotoManager.familyManager.familyMembersObservable.observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = { App.onOperationFailed(it, "Obtain family members") }
        ) {
            // LiveData.setValue must be called on the main thread, so emissions are moved to it
            // (the database emits on its query thread).
            mutableFamilyMembers.value = it
        })

        disposables.add(PhotoManager.familyManager.familyObservable.subscribeBy(
            onError = { App.onOperationFailed(it, "Obtain FamilyItem") }
        ) {
            // Unwraps the emitted holder; a null value sets family back to null.
            family = it.value as FamilyItem?
        })
    }

    override fun onCleared() {
        // Stops both subscriptions, so no update arrives after the view model is cleared.
        disposables.dispose()
    }
}
