/*
 * Implements many single-method callback interfaces in one class around one captured target. Each
 * override casts target to the type that callback needs. apply, onActivityResult and i also branch
 * on kind. The creator must pair the target's type and kind with the interface it is used through,
 * since any other pairing ends in a ClassCastException.
 */
package androidx.room

import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evsatro.evsatro.ui.NavActivity
import com.evsatro.evsatro.ui.cleaner.CleanerBaseFragment
import com.evsatro.evsatro.ui.more.settings.SettingsFragment
import com.evsatro.evsatro.ui.photos.PhotosBaseFragment
import com.evsatro.cloudikefiles.core.cache.Cache
import com.evsatro.cloudikefiles.core.download.InternalDownloader
import com.evsatro.cloudikefiles.core.entity.FileCacheModel
import com.evsatro.cloudikephotos.core.family.Operations
import com.evsatro.cloudikephotos.core.rest.dto.FamilyListDto
import com.evsatro.cloudikephotos.core.utils.logger.target.TargetLogger
import com.evsatro.cloudikephotos.features.share.repositories.network.ShareNetworkRepositoryImpl
import com.google.firebase.messaging.FirebaseMessaging
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import java.io.IOException
import okhttp3.logging.HttpLoggingInterceptor

/** Shared callback class around a single captured [target]; [kind] selects the behaviour where several exist. */
internal class CallbackAdapter(
  val target: Any?,
  val kind: Int
) : m.a_2<Any?, Any?>,
  ActivityResultCallback<Any?>,
  ImageViewTouch.d,
  xd.f_2<Any?, Any?>,
  SwipeRefreshLayout.OnRefreshListener,
  io.realm.t_2.a_2,
  HttpLoggingInterceptor.Logger,
  v6.a_2.a_3<Any?>,
  k8.m_2.a_2<Any?>,
  com.google.android.exoplayer2.source.l_2.a_2,
  p0.d,
  dc.b_2,
  vc.a_2.a_3<Any?>,
  t9.e_2<Any?>,
  t9.a_2<Any?, Any?> {

  override fun a(o: Any?) {
    val messaging = target as FirebaseMessaging
    val subscriber = o as bd.c0_2
    val autoInit = messaging.g
    // The a() call, the read of c and the fallback to messaging.a.g() when c is null all happen
    // under one lock on the same object, so they form a single step.
    val autoInitEnabled = synchronized(autoInit) {
      autoInit.a()
      val enabled = autoInit.c
      enabled ?: messaging.a.g()
    }
    // subscriber.g is read under the subscriber's own lock, and f(0L) is called only when that
    // read is false.
    if (autoInitEnabled && subscriber.h.a() != null) {
      val syncScheduled = synchronized(subscriber) {
        subscriber.g
      }
      if (!syncScheduled) {
        subscriber.f(0L)
      }
    }
  }

  /**
   * kind 3 passes the value through the captured function and casts the result to sd.e_2. Every
   * other kind maps a FamilyListDto through the captured Operations.
   */
  override fun apply(o: Any?): Any? {
    when (kind) {
      3 -> {
        val mapper = target as Function1<Any?, Any?>
        return mapper.invoke(o) as sd.e_2<*>
      }
      else -> return Operations.mapFamilyList(target as Operations, o as FamilyListDto)
    }
  }

  override fun b() {
    (target as m4.a_2.a_3?)?.a()
  }

  /**
   * With kind 1, a granted permission runs the fragment's pending action and a denial calls
   * onPermissionDenied. The action is cleared afterwards in both cases, so one result never
   * triggers it twice. Any other kind only clears the hosting activity's
   * permissionRequestInProgress flag.
   */
  override fun onActivityResult(result: Any?) {
    when (kind) {
      1 -> {
        val fragment = target as CleanerBaseFragment
        val granted = result as Boolean
        if (granted) {
          fragment.pendingPermissionAction?.invoke()
        } else {
          fragment.onPermissionDenied()
        }
        fragment.pendingPermissionAction = null
      }
      else -> {
        val fragment: Fragment = target as SettingsFragment
        (fragment.p() as NavActivity).permissionRequestInProgress = false
      }
    }
  }

  override fun d(handler: dc.a_2) {
    val proxy = target as ac.a_2
    // Both steps run under the proxy's lock. The handler is also added to proxy.c only while
    // proxy.b is a dc.c_2, and it is always passed to proxy.b.d.
    synchronized(proxy) {
      if (proxy.b is dc.c_2) {
        proxy.c.add(handler)
      }
      proxy.b.d(handler)
    }
  }

  override fun log(message: String) {
    ShareNetworkRepositoryImpl.logHttpMessage(target as TargetLogger, message)
  }

  override fun execute(): Any? {
    return (target as u6.c_2).d()
  }

  override fun onRefresh() {
    (target as PhotosBaseFragment).refreshContent()
  }

  override fun h(provider: vc.b_2<Any?>) {
    val registrar = target as bc.c_2
    // Level 3 is Log.DEBUG, so this message is written only when debug logging is enabled for the
    // FirebaseCrashlytics tag.
    if (Log.isLoggable("FirebaseCrashlytics", 3)) {
      Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
    }
    val component = provider.get() as bc.a_2
    registrar.b.set(component)
  }

  /**
   * kind 6 saves the captured cache model; any other kind updates the captured downloader. Both
   * run inside the Realm instance passed in.
   */
  override fun i(realm: io.realm.t_2) {
    when (kind) {
      6 -> Cache.saveCacheModel(target as FileCacheModel, realm)
      else -> InternalDownloader.updateDownloadInTransaction(target as InternalDownloader, realm)
    }
  }

  override fun invoke(o: Any?) {
    val componentListener = target as com.google.android.exoplayer2.k_2.b_2
    (o as com.google.android.exoplayer2.w_2.c_2).L(componentListener.`this$0`.O)
  }

  /**
   * Reduces the task's Bundle to one string. It returns registration_id, or else unregistered. If
   * both are missing, error=RST throws INSTANCE_ID_RESET, error=X throws IOException("X"), and no
   * error logs the bundle and throws SERVICE_NOT_AVAILABLE.
   */
  override fun j(task: t9.g_2<Any?>): Any? {
    target as bd.o_2
    // A null Bundle from the task is reported as SERVICE_NOT_AVAILABLE and is never read.
    val bundle = task.j(IOException::class.java) as Bundle?
        ?: throw IOException("SERVICE_NOT_AVAILABLE")
    var string = bundle.getString("registration_id")
    if (string == null) {
      string = bundle.getString("unregistered")
      if (string == null) {
        val error = bundle.getString("error")
        if ("RST" == error) {
          throw IOException("INSTANCE_ID_RESET")
        }
        if (error != null) {
          throw IOException(error)
        }
        Log.w("FirebaseMessaging", "Unexpected response: $bundle", Throwable())
        throw IOException("SERVICE_NOT_AVAILABLE")
      }
    }
    return string
  }
}
