/*
 * Routes several callback interfaces to one object that holds a target, a kind code and an
 * argument. Each override casts the target and the argument to the types its own action needs, so
 * a wrong pairing fails with a ClassCastException only when the call happens. The Realm callback
 * chooses among three actions by kind.
 */
package com.evsatro.cloudikefiles.core.filebrowser.search

import bd.v_2
import com.evsatro.cloudikefiles.core.entity.FileDownloadModel
import com.evsatro.cloudikefiles.core.entity.FileUploadModel
import com.evsatro.cloudikefiles.core.offline.Inspector
import com.evsatro.cloudikefiles.core.upload.InternalUploader
import io.realm.t_2
import k8.m_2
import kotlin.jvm.internal.Ref
import t9.g_2
import vc.b_2
import xd.f_2

// Shared callback; the action taken depends on kind
class CallbackDispatcher(
    val target: Any,
    val kind: Int,
    val argument: Any,
): f_2, t_2.a_2, v6.a_2.a_3, m_2.a_2,
    vc.a_2.a_3, t9.a_2 {

    override fun execute(): Any? {
        (target as t6.f_2).c.h(argument as Iterable<*>)
        return null
    }

    /**
     * Kind 1 passes a Ref.ObjectRef holder and kind 2 an upload model. Any other kind, not just 3,
     * falls through to the status update, so an unexpected kind is never rejected.
     */
    override fun i(realm: t_2) = @Suppress("UNCHECKED_CAST") when (kind) {
        1 -> Inspector.acquireNextPendingInRealm(
            target as Inspector,
            argument as Ref.ObjectRef<FileDownloadModel>,
            realm,
        )
        2 -> InternalUploader.enqueueConflictFileAction(
            target as InternalUploader,
            argument as FileUploadModel,
            realm,
        )
        else -> InternalUploader.updateUploadingFileStatusAction(
            target as InternalUploader,
            argument as FileUploadModel.Status,
            realm,
        )
    }

    /**
     * Holds the target's monitor while removing the argument string from target.b, then returns
     * the incoming value unchanged.
     */
    override fun j(value: g_2) =
        synchronized(target as v_2) {
            target.b.remove(argument as String)
            value
        }

    override fun invoke(
        o: Any,
    ) {
        when (kind) {
            5 -> (o as z6.b_2).javaClass
            6 -> (o as z6.b_2).javaClass
            else -> (o as z6.b_2).javaClass
        }
    }

    /**
     * Sends the value to the target first and then to the argument; both must implement this same
     * interface.
     */
    override fun h(
        value: b_2,
    ) {
        (target as vc.a_2.a_3).h(value)
        (argument as vc.a_2.a_3).h(value)
    }

    /**
     * The Unit change signal carries no data; each signal rebuilds the list from the argument path
     * array.
     */
    override fun apply(
        o: Any,
    ) = SearchContentOnSubs.loadDirectoryContent(
        target as SearchContentOnSubs,
        argument as Array<String>,
        o as Unit,
    )
}
