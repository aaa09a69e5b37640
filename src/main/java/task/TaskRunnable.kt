/*
 * Runs one of many small deferred actions, picked in run() by the integer taskId and applied to an
 * untyped target and argument that each branch casts to the types it expects. A caller must pair
 * the id with matching objects: a mismatch fails with ClassCastException when the task runs, not
 * when it is built. Branches cover executor hand-off, contacts screen state rendering, search list
 * scrolling, player and surface updates, listener dispatch and future completion. Any id without
 * its own branch falls to the provider-to-sink branch.
 */
package task

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.concurrent.futures.AbstractResolvableFuture
import androidx.lifecycle.f_2
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ClickHandler2
import com.evsatro.evsatro.ui.cleaner.FragmentClickListener
import com.evsatro.evsatro.ui.contacts.recover.ContactsSelectorFragment
import com.evsatro.evsatro.ui.contacts.restore.BackupsSelectorFragment
import com.evsatro.evsatro.ui.photos.search.SearchResultsView
import com.evsatro.evsatro.ui.photos.utils.State
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.evsatro.cloudikephotos.core.upload.data.internal.UploaderItem
import com.evsatro.cloudikephotos.core.upload.repository.database.UploadDatabaseRepositoryImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.exoplayer2.k_2
import com.google.android.exoplayer2.m_2
import com.telkomsigma.mobilecloudbisnis.R
import decoder.DecoderStats
import events.AppEvent
import events.EventConsumer
import futures.TaskFuture
import app.contacts.ui.FragmentBackClickListener
import playback.TimelineList
import result.ResultSink
import search.SearchUiState
import service.IntentProcessor
import service.ResultProvider
import surface.TextureSurfaceHost
import util.Checks
import video.VideoEvents

/**
 * Runnable that performs one of several deferred actions, chosen by [taskId],
 * on [target] with [argument].
 */
class TaskRunnable(
    val target: Any,
    val taskId: Int,
    val argument: Any?
) : Runnable {
    /**
     * Task 16 is built with the job as target and the runnable as argument, the reverse of the
     * parameter order here.
     */
    constructor(runnable: Runnable, job: TaskFuture.Job) : this(job, 16, runnable)

    /**
     * Branches share nothing: each reads only its own target and argument, so one instance always
     * repeats the same action.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                // The finally block means the worker schedules its next item even when the
                // runnable throws. Without it, one failing task would stall every task queued
                // after it.
                val worker = target as SerialExecutor.Worker
                val runnable = argument as Runnable
                try {
                    runnable.run()
                } finally {
                    worker.scheduleNext()
                }
            }
            2 -> {
                val queue = target as f_2
                val runnable = argument as Runnable
                // When offer() returns false the runnable is dropped and an IllegalStateException
                // is thrown, so queue.a() runs only after a successful enqueue.
                if (!queue.d.offer(runnable)) {
                    throw IllegalStateException("cannot enqueue any more runnables".toString())
                }
                queue.a()
            }
            3 -> {
                val wrapper = target as androidx.window.layout.i_2.b_2
                val layoutInfo = argument as androidx.window.layout.o_2
                wrapper.c.accept(layoutInfo)
            }
            4 -> {
                val fragment = target as ContactsSelectorFragment
                val state = argument as State
                // Views are looked up by id on every run. If the fragment has no view, each safe
                // call is skipped and nothing changes.
                val mSubtitle = fragment.view?.findViewById<android.view.View>(R.id.subtitle) as AppCompatTextView?
                val subtitleCondition = state == State.LOADING || state == State.NOT_EMPTY
                mSubtitle?.setVisibleOrGone(subtitleCondition)
                val mFullListView = fragment.view?.findViewById<android.view.View>(R.id.contacts_rv) as RecyclerView?
                val fullListViewCondition = state == State.NOT_EMPTY
                mFullListView?.setVisibleOrGone(fullListViewCondition)
                fragment.selectAllCheckBox?.setVisibleOrGone(fullListViewCondition)
                val mCommonErrorLayout = fragment.view?.findViewById<android.view.View>(R.id.common_error) as FrameLayout?
                mCommonErrorLayout?.setVisibleOrGone(state == State.ERROR)
                val mEmptyLayout = fragment.view?.findViewById<android.view.View>(R.id.empty) as FrameLayout?
                mEmptyLayout?.setVisibleOrGone(state == State.EMPTY)
                val mLoadingLayout = fragment.view?.findViewById<android.view.View>(R.id.loading) as FrameLayout?
                mLoadingLayout?.setVisibleOrGone(state == State.LOADING)

                // EMPTY and ERROR turn the restore button into an enabled back action. Other
                // states let updateRestoreButton decide its enabled state and text.
                if (state == State.EMPTY || state == State.ERROR) {
                    (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)?.isEnabled = true
                    (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                        ?.setText(R.string.a_contacts_backToContacts)
                    (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                        ?.setOnClickListener(FragmentClickListener(5, fragment))
                } else {
                    fragment.updateRestoreButton()
                    // Only NOT_EMPTY gets the restore click handler. LOADING keeps whatever
                    // listener the button already had.
                    if (state == State.NOT_EMPTY) {
                        (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                            ?.setOnClickListener(ClickHandler2(fragment, 4))
                    }
                }
            }
            // Same state rendering as task 4 for the backups screen, but without a select-all
            // checkbox and with different click handlers.
            5 -> {
                val fragment = target as BackupsSelectorFragment
                val state = argument as State
                val mSubtitle = fragment.view?.findViewById<android.view.View>(R.id.subtitle) as AppCompatTextView?
                val subtitleCondition = state == State.LOADING || state == State.NOT_EMPTY
                mSubtitle?.setVisibleOrGone(subtitleCondition)
                val mFullListView = fragment.view?.findViewById<android.view.View>(R.id.contacts_rv) as RecyclerView?
                val fullListViewCondition = state == State.NOT_EMPTY
                mFullListView?.setVisibleOrGone(fullListViewCondition)
                val mEmptyLayout = fragment.view?.findViewById<android.view.View>(R.id.empty) as FrameLayout?
                mEmptyLayout?.setVisibleOrGone(state == State.EMPTY)
                val mCommonErrorLayout = fragment.view?.findViewById<android.view.View>(R.id.common_error) as FrameLayout?
                mCommonErrorLayout?.setVisibleOrGone(state == State.ERROR)
                val mLoadingLayout = fragment.view?.findViewById<android.view.View>(R.id.loading) as FrameLayout?
                mLoadingLayout?.setVisibleOrGone(state == State.LOADING)

                if (state == State.EMPTY || state == State.ERROR) {
                    (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)?.isEnabled = true
                    (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                        ?.setText(R.string.a_contacts_backToContacts)
                    (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                        ?.setOnClickListener(FragmentBackClickListener(fragment, 1))
                } else {
                    fragment.updateRestoreButton()
                    if (state == State.NOT_EMPTY) {
                        (fragment.view?.findViewById<android.view.View>(R.id.restore_btn) as AppCompatButton?)
                            ?.setOnClickListener(ClickHandler2(fragment, 6))
                    }
                }
            }
            6 -> {
                val list = target as RecyclerView
                val resultsView = argument as SearchResultsView
                val i: Int = list.computeVerticalScrollRange()
                // A list with no measured scroll range yet is left untouched.
                if (i <= 0) return
                val f = resultsView.searchFragment
                if (f != null) {
                    // In the error state the header, filter and suggestion heights are subtracted.
                    // The !! operators throw if any of those views is null.
                    val availableForContent =
                        if (f.rootVM.suggestionUIState.value == SearchUiState.Error) {
                            ((f.contentHeight - resultsView.headerView!!.height) - resultsView.filterView!!.height) - resultsView.suggestionView!!.height
                        } else f.contentHeight
                    val h = availableForContent - f.appBarHeight
                    // Example: content 1000, app bar 100 and bottom nav 60 give a threshold of
                    // 840. A range of 900 enables nested scrolling, while a range of 800 disables
                    // it and forces the bottom nav visible.
                    val scrollingEnabled = i > h - f.bottomNavHeight
                    list.isNestedScrollingEnabled = scrollingEnabled
                    if (!scrollingEnabled) f.setBottomNavVisible(true)
                }
            }
            7 -> {
                UploadDatabaseRepositoryImpl.updateItem(
                    target as UploadDatabaseRepositoryImpl,
                    argument as UploaderItem
                )
            }
            8 -> {
                val service: JobService = target as JobInfoSchedulerService
                val params = argument as JobParameters
                // Passing false to jobFinished tells the system the job needs no reschedule.
                service.jobFinished(params, false)
            }
            9 -> {
                val player = target as k_2
                val update = argument as m_2.d
                // The counter is reduced by this update's count, and the rest of the update is
                // applied only once it reaches zero. Example: 3 minus 2 leaves 1 and only stores
                // flags; a later update with count 1 brings it to 0 and proceeds.
                player.H -= update.c
                var previousPositionDiscontinuityReason: Int = player.H
                // The flag and value are stored on the player, so they carry over to a later
                // update that brings the counter to zero.
                if (update.d) {
                    player.I = update.e
                    player.J = true
                }
                if (update.f) {
                    player.K = update.g
                }
                if (previousPositionDiscontinuityReason == 0) {
                    val timeline = update.b.timeline
                    if (!player.i0.timeline.p() && timeline.p()) {
                        player.j0 = -1
                        player.k0 = 0
                    }
                    if (!timeline.p()) {
                        val timelines = (timeline as TimelineList).timelines
                        // The new timeline must list exactly as many entries as player.o holds, or
                        // requireState fails before any entry is reassigned.
                        val manifestUpdated = timelines.size == player.o.size
                        Checks.requireState(manifestUpdated)
                        // Entries are matched by index: entry i of player.o receives timeline i.
                        for (i in timelines.indices) {
                            val timelineWindowDefinition = player.o[i]
                            (timelineWindowDefinition as k_2.d).b = timelines[i]
                        }
                    }
                    var positionDiscontinuity = false
                    // Marker for an unset time.
                    var positionDiscontinuityPositionUs: Long = -9223372036854775807L
                    // A position discontinuity is only considered when the stored flag is set. It
                    // is reported when the period id or start position differs from the player's
                    // current state.
                    if (player.J) {
                        positionDiscontinuity =
                            if (update.b.periodId == player.i0.periodId && update.b.startPositionUs == player.i0.positionUs) false else true
                        if (positionDiscontinuity) {
                            positionDiscontinuityPositionUs =
                                if (timeline.p() || update.b.periodId.isAd()) {
                                    update.b.startPositionUs
                                } else {
                                    val mediaPeriodId = update.b.periodId
                                    val periodPositionUs = update.b.startPositionUs
                                    timeline.g(mediaPeriodId.periodUid, player.n_2)
                                    periodPositionUs + player.n_2.u
                                }
                        }
                    }
                    player.J = false
                    previousPositionDiscontinuityReason = player.I
                    player.v0(
                        update.b,
                        1,
                        player.K,
                        false,
                        positionDiscontinuity,
                        previousPositionDiscontinuityReason,
                        positionDiscontinuityPositionUs,
                        -1,
                        false
                    )
                }
            }
            10 -> {
                val dispatcher = target as com.google.android.exoplayer2.audio.b_2.a_2
                val counters = argument as DecoderStats
                // Takes the counters' lock once before passing them on.
                synchronized(counters) {}
                // The counters are forwarded unchanged to dispatcher.b.
                dispatcher.b.j(counters)
            }
            11 -> {
                val entry = target as com.google.android.exoplayer2.drm.b_2.a_2
                (argument as com.google.android.exoplayer2.drm.b_2).U(entry.a, entry.b)
            }
            12 -> {
                val dispatcher = target as VideoEvents.Dispatcher
                val name = argument as String
                // Both dispatcher tasks only forward the argument to the same listener: 12 reports
                // a name, 13 reports an error.
                dispatcher.listener.reportName(name)
            }
            13 -> {
                val dispatcher = target as VideoEvents.Dispatcher
                val error = argument as Exception
                dispatcher.listener.reportError(error)
            }
            14 -> {
                val host = target as TextureSurfaceHost
                val texture = argument as SurfaceTexture
                val oldSurfaceTexture = host.surfaceTexture
                val oldSurface = host.surface
                // The new surface is stored and announced to listeners before the old texture and
                // surface are released. This ordering lets listeners switch away before their
                // previous surface becomes invalid.
                val newSurface = Surface(texture)
                host.surfaceTexture = texture
                host.surface = newSurface
                for (surfaceListener in host.listeners) {
                    surfaceListener.onSurfaceChanged(newSurface)
                }
                // On the first swap there is no previous texture or surface, so nothing is
                // released.
                oldSurfaceTexture?.release()
                oldSurface?.release()
            }
            15 -> {
                ((target as Map.Entry<*, *>).key as EventConsumer).handle(argument as AppEvent)
            }
            16 -> {
                val action = argument as Runnable
                val job = target as TaskFuture.Job
                // Any Exception from the action or from completing the future fails the job
                // instead of reaching the executor thread.
                try {
                    action.run()
                    // Completes the owning future with a null result.
                    val future = (job as TaskFuture.FutureJob).owner
                    if (AbstractResolvableFuture.v.b(future, null, AbstractResolvableFuture.w)) {
                        AbstractResolvableFuture.h(future)
                    }
                } catch (e: Exception) {
                    (job as TaskFuture.FutureJob).fail(e)
                }
            }
            17 -> {
                // The target is ignored here; only the intent is used.
                IntentProcessor.process(argument as Intent)
            }
            else -> {
                // Every id without its own branch, such as 1 or anything above 17, lands here. An
                // Exception from provide() is handed to the sink instead of being thrown.
                val provider = target as ResultProvider
                val sink = argument as ResultSink
                try {
                    sink.setResult(provider.provide())
                } catch (e: Exception) {
                    sink.setException(e)
                }
            }
        }
    }
}
