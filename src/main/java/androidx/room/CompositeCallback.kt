/*
 * Bundles several callbacks in one class that captures two values, first and second. kind selects
 * the branch in apply, i and invoke, and each branch casts the captured values to its own types. A
 * kind used through the wrong interface, or with wrongly typed captures, therefore fails with a
 * ClassCastException.
 */
package androidx.room

import com.evsatro.cloudikefiles.core.filebrowser.search.SearchContentOnSubs
import com.evsatro.cloudikefiles.core.offline.Updater
import com.evsatro.cloudikefiles.core.upload.FileUploader
import com.evsatro.cloudikefiles.core.upload.InternalUploader
import com.evsatro.cloudikefiles.rest.dto.FileMetadata
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepositoryImpl
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareService
import com.google.android.exoplayer2.PlaybackException
import kotlin.jvm.internal.Ref

/** Shared callback class; [kind] selects which of the callbacks below it performs. */
internal class CompositeCallback(
  val first: Any?,
  val kind: Int,
  val second: Any?
) : m.a_2<Any?, Any?>,
  io.realm.t_2.a_2,
  xd.f_2<Any?, Any?>,
  k8.m_2.a_2<Any?> {

  /**
   * Fixes kind 4 and stores the path as first and the uploader as second. That is the order the
   * kind 4 branch of i casts them in.
   */
  constructor(uploader: FileUploader, path: String) : this(path, 4, uploader)

  /**
   * kind 0 executes the captured SQL with its bind arguments on the database passed in and returns
   * null. Kinds other than 0 and 1 request a share for the string argument through the captured
   * service and logger.
   */
  override fun apply(o: Any?): Any? {
    when (kind) {
      0 -> {
        val sql = first as String
        val bindArgs = second as Array<Any?>
        (o as q1.b_2).G(sql, bindArgs)
        return null
      }
      1 -> {
        first as g_2.a_2
        val database = o as q1.b_2
        database.p(null)
        throw NullPointerException()
      }
      else -> return ShareNetworkRepositoryImpl.requestShare(
          first as ShareService,
          second as TargetLogger,
          o as String
      )
    }
  }

  /**
   * Every branch works inside the Realm instance it receives. kind 2 saves search results, 3 runs
   * Updater, 4 updates the captured upload, and any other kind saves the captured file metadata.
   */
  override fun i(realm: io.realm.t_2) {
    when (kind) {
      2 -> SearchContentOnSubs.saveSearchResults(first as Array<String>, second as Map<*, *>, realm)
      3 -> Updater.updateInTransaction(first as Array<String>, second as Ref.ObjectRef<*>, realm)
      4 -> FileUploader.updateUploadInTransaction(second as FileUploader, first as String, realm)
      else -> InternalUploader.saveMetadataInTransaction(first as InternalUploader, second as FileMetadata, realm)
    }
  }

  /**
   * kind 7 passes the captured PlaybackException to f on the received listener. Kinds other than
   * 7, 8 and 9 pass the captured l8.o_2 to c on that listener.
   */
  override fun invoke(o: Any?) {
    when (kind) {
      7 -> {
        val error = second as PlaybackException
        (o as z6.b_2).f(error)
      }
      8 -> {
        o as z6.b_2
      }
      9 -> {
        o as z6.b_2
      }
      else -> {
        val videoSize = second as l8.o_2
        (o as z6.b_2).c(videoSize)
        videoSize.b
      }
    }
  }
}
