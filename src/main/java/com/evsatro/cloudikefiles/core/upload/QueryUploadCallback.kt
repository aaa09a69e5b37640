/*
 * Stores five constructor arguments in untyped fields and forwards them either to
 * QueryChainBuilder.buildSuggestionQuery through apply or to
 * FileUploader.enqueueFilesInTransactionTask through execute. Which constructor filled the fields
 * decides which method can run. The fields mean different things in each mode: the first
 * constructor stores query config, text, owner name, service and builder, and the second stores
 * lists, an owning FileUploader and a BooleanRef.
 */
package com.evsatro.cloudikefiles.core.upload

import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.search.QueryChainBuilder
import com.evsatro.cloudikephotos.core.search.SuggestionQueryConfig
import io.realm.Realm
import kotlin.jvm.internal.Ref
import xd.f_2

// Serves either as a suggestion query mapping function or as an upload enqueue transaction
class QueryUploadCallback : Realm.Transaction, f_2<Any?, Any?> {
    /**
     * The fields are typed Any so both constructors can share them; the casts in apply and execute
     * recover the real types.
     */
    @JvmField val config: Any
    @JvmField val text: Any
    @JvmField val owner: Any
    @JvmField val service: Any
    @JvmField val builder: Any

    /**
     * Pair this constructor with apply only, because execute would fail when it casts config to
     * List.
     */
    constructor(
        config: SuggestionQueryConfig,
        text: String,
        owner: String,
        service: EvsatroService,
        builder: QueryChainBuilder
    ) {
        this.config = config
        this.text = text
        this.owner = owner
        this.service = service
        this.builder = builder
    }

    /**
     * Pair this constructor with execute only, because apply would throw ClassCastException when
     * it casts config to SuggestionQueryConfig.
     */
    constructor(
        config: ArrayList<*>,
        owner: FileUploader,
        service: ArrayList<*>,
        builder: Ref.BooleanRef,
        text: ArrayList<*>
    ) {
        this.config = config
        this.owner = owner
        this.service = service
        this.builder = builder
        this.text = text
    }

    /**
     * The incoming value is cast to String and passed as the last argument, after the five stored
     * values.
     */
    override fun apply(o: Any?): Any? {
        return QueryChainBuilder.buildSuggestionQuery(
            config as SuggestionQueryConfig,
            text as String,
            owner as String,
            service as EvsatroService,
            builder as QueryChainBuilder, o as String
        )
    }

    /**
     * Realm calls this inside a write transaction, and the realm is passed on last so the enqueue
     * writes through that transaction's instance.
     */
    override fun execute(realm: Realm) {
        FileUploader.enqueueFilesInTransactionTask(
            config as List<*>,
            owner as FileUploader,
            service as ArrayList<*>,
            builder as Ref.BooleanRef,
            text as List<*>, realm
        )
    }
}
