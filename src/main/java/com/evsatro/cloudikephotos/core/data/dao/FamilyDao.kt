/*
 * FamilyDao declares the queries for the family record and its members. It offers inserts that
 * skip existing rows, synchronous and RxJava reads, and deletes. clearFamily is the one concrete
 * method, and it empties both tables in sequence.
 */
package com.evsatro.cloudikephotos.core.data.dao

import com.evsatro.cloudikelog.Logger
import com.evsatro.cloudikephotos.core.data.entity.FamilyEntity
import com.evsatro.cloudikephotos.core.data.entity.FamilyMemberEntity
import io.reactivex.Observable

abstract class FamilyDao {
    companion object {
        private const val TAG = "PhFamilyDao"
    }

    /**
     * The families are deleted first and the members second, as two separate calls, and this
     * method opens no transaction of its own.
     */
    open fun clearFamily() {
        Logger.main().v(TAG, "Clearing family and members")
        deleteAllFamilies()
        deleteAllFamilyMembers()
    }

    abstract fun insertFamilyIgnoreExisting(family: FamilyEntity)

    abstract fun insertFamilyMembersIgnoreExisting(members: List<FamilyMemberEntity>)

    /**
     * Returns a list wrapped in an Observable, whereas getFamily below returns a single nullable
     * entity.
     */
    abstract fun getFamilyAsyncNullSafe(): Observable<List<FamilyEntity>>

    abstract fun getFamily(): FamilyEntity?

    abstract fun getFamilyMembersAsync(): Observable<List<FamilyMemberEntity>>

    abstract fun deleteFamilyMemberById(id: String)

    abstract fun deleteAllFamilies()

    abstract fun deleteAllFamilyMembers()

    abstract fun getAllFamilies(): List<FamilyEntity>
}
