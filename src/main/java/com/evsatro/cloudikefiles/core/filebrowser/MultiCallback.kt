/*
 * Runs one of several unrelated jobs, chosen by caseId, through a single class that acts as a
 * Realm transaction, an RxJava Function and two further callbacks. As a transaction, case 0 writes
 * directory content, case 1 adds an offline file and any other id removes one. As a Function, case
 * 3 posts client events and case 4 reads stored event rows from a cursor into a list. Any other id
 * stores one event with its payload and metadata in SQLite, returning the new row id or -1.
 */
package com.evsatro.cloudikefiles.core.filebrowser

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import com.evsatro.cloudikefiles.core.dto.FileItem
import com.evsatro.cloudikefiles.core.offline.Offline
import com.evsatro.cloudikephotos.core.rest.EvsatroService
import com.evsatro.cloudikephotos.core.rest.dto.ClientEventsCreateReq
import com.evsatro.cloudikephotos.core.timeline.eventstorage.MediaEventPost
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import io.reactivex.functions.Function
import io.realm.Realm
import k8.m_2
import kotlin.jvm.internal.Ref
import n6.n
import n6.s_2
import u6.o_2
import java.util.Collections

// Shared callback for several call sites; caseId selects the work to run.
class MultiCallback(
    val caseId: Int,
    val p1: Any?,
    val p2: Any?,
    val p3: Any?
) : Realm.Transaction, Function<Any?, Any?>, o_2.a_2,
    m_2.a_2 {
    
    override fun execute(realm: Realm) {
        when (caseId) {
            0 -> DirectoryContentOnSubs.writeDirectoryContent(
                p1 as DirectoryContentOnSubs, p2 as Map<String, Any?>, p3 as Map<String, Any?>, realm
            )
            1 -> Offline.addFileInTransaction(p1 as FileItem, p2 as Offline, p3 as String, realm)
            else -> Offline.removeFileInTransaction(p1 as String, p2 as Offline, p3 as Ref.BooleanRef, realm)
        }
    }
    
    override fun apply(t: Any?): Any? = when (caseId) {
        3 -> MediaEventPost.postClientEvents(p1 as EvsatroService, p2 as String, p3 as String, t as ClientEventsCreateReq)
        4 -> {
            val store = p1 as o_2
            val events = p2 as MutableList<Any?>
            val backend = p3 as s_2
            // Columns are read by position: 0 is the id, 4 the encoding, 5 the inline bytes, 6 an
            // optional int and 7 the inline flag. The query that produced the cursor must keep
            // this order. The loop consumes the whole cursor and the branch returns null.
            val cursor = t as Cursor
    
            // Rows whose encoding column is null fall back to o_2.v.
            val payloadEncoding = o_2.v
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                val isInline = cursor.getInt(7) != 0
                val builder = n6.h_2.a_2()
                builder.f = HashMap()
                builder.d(cursor.getString(1))
                builder.d = cursor.getLong(2)
                builder.e = cursor.getLong(3)
            
                // Inline rows carry the payload in column 5. Other rows keep it in event_payloads,
                // queried by event_id in sequence_num order to match the chunk numbering written
                // by the storing branch.
                if (isInline) {
                    val encoding = cursor.getString(4)
                    builder.c(
                        n6.m_2(
                            if (encoding == null) payloadEncoding
                            else k6.b_2(encoding),
                            cursor.getBlob(5)
                        )
                    )
                } else {
                    val encoding = cursor.getString(4)
                    builder.c(
                        n6.m_2(
                            if (encoding == null) payloadEncoding
                            else k6.b_2(encoding),
                            o_2.E(
                                store.q().query(
                                    "event_payloads",
                                    arrayOf("bytes"),
                                    "event_id = ?",
                                    arrayOf(id.toString()),
                                    null,
                                    null,
                                    "sequence_num"
                                ),
                                androidx.room.d(20)
                            ) as ByteArray
                        )
                    )
                }
    
                // A null column 6 leaves builder.b unset.
                if (!cursor.isNull(6)) {
                    builder.b = cursor.getInt(6)
                }
                events.add(u6.b_2(id, backend, builder.b()))
            }
            null
        }
        else -> {
            val store = p1 as o_2
            val event = p2 as n
            val backend = p3 as s_2
            val db = t as SQLiteDatabase
    
            // Database size is page_count times page_size; for example, 1,000 pages of 4,096 bytes
            // gives 4,096,000 bytes. Once that reaches config.e(), the event is not stored:
            // store.i gets CACHE_FULL and -1 is returned.
            val size = store.q().compileStatement("PRAGMA page_count").simpleQueryForLong() * store.q().compileStatement("PRAGMA page_size").simpleQueryForLong()
            val config = store.t
    
            if (size >= config.e()) {
                store.i(1L, LogEventDropped.Reason.CACHE_FULL, event.g())
                -1L
            } else {
                val backendId = o_2.s(db, backend)
        
                // When o_2.s returns null for this backend, a transport_contexts row is inserted
                // with next_request_ms 0. Extras are added Base64-encoded only when present, and
                // the new row id is used.
                val transportContextId = backendId ?: run {
                    val priority = x6.a_2.a(backend.d())
                    val values = ContentValues()
                    values.put("backend_name", backend.b())
                    values.put("priority", priority)
                    values.put("next_request_ms", 0)
                    if (backend.c() != null) values.put("extras", Base64.encodeToString(backend.c(), 0))
                    db.insert("transport_contexts", null, values)
                }
        
                // Payloads no longer than config.d() bytes are stored inline in the events row.
                // Larger ones leave an empty payload there and go to event_payloads in chunks of
                // that size.
                val inlineSize = config.d()
                val payloadBytes = event.d().b
                val isInline = payloadBytes.size <= inlineSize
                val longTransportId = ContentValues()
                longTransportId.put("context_id", transportContextId)
                longTransportId.put("transport_name", event.g())
                longTransportId.put("timestamp_ms", event.e())
                longTransportId.put("uptime_ms", event.h())
                longTransportId.put("payload_encoding", event.d().a.a)
                longTransportId.put("code", event.c())
                longTransportId.put("num_attempts", 0)
                longTransportId.put("inline", isInline)
                longTransportId.put("payload", if (isInline) payloadBytes else ByteArray(0))
        
                val eventTable = db.insert("events", null, longTransportId)
                if (!isInline) {
                    // Chunk i, counted from 1, covers bytes (i-1)*inlineSize up to i*inlineSize,
                    // with the last chunk clipped to the payload end. For example, 2,500 bytes
                    // with inlineSize 1,000 gives 3 chunks: 0–1000, 1000–2000 and 2000–2500.
                    val chunkCount = Math.ceil(
                        payloadBytes.size / inlineSize.toDouble()
                    ).toInt()
                    var i = 1
                    while (i <= chunkCount) {
                        val start = (i - 1) * inlineSize
                        val bytes = payloadBytes.copyOfRange(
                            start,
                            minOf(i * inlineSize, payloadBytes.size)
                        )
                        val values = ContentValues()
                        values.put("event_id", eventTable)
                        values.put("sequence_num", i)
                        values.put("bytes", bytes)
                
                        db.insert("event_payloads", null, values)
                        ++i
                    }
                }
        
                // Each metadata entry becomes its own event_metadata row keyed by the new event
                // id, which is also the value returned.
                Collections.unmodifiableMap(event.b()).forEach { (key, value) ->
                    val values = ContentValues()
                    values.put("event_id", eventTable)
                    values.put("name", key)
                    values.put("value", value)
                    db.insert("event_metadata", null, values)
                }
                eventTable
            }
        }
    }
    
    override fun invoke(t: Any?) {
        t as z6.b_2
    }
}
