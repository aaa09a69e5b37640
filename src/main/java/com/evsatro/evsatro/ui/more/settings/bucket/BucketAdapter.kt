/*
 * Shows one row per media bucket, each with a switch, and sends the switch changes to
 * PhotoManager.timeline after a debounce. A tap flips the row's local enabled flag, adds the row
 * to itemsToUpdate and restarts debounceTimer through scheduleCommit. When the timer ends, or when
 * the host calls commitPendingChanges, each queued row's state is sent and the queue is cleared.
 * BucketStateListener is told after each tap whether every row is now enabled.
 */
package com.evsatro.evsatro.ui.more.settings.bucket

import android.os.Build
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.IntervalTimer
import com.evsatro.evsatro.tool.logDebug
import com.evsatro.evsatro.tool.logError
import com.evsatro.cloudikephotos.PhotoManager
import com.evsatro.cloudikephotos.core.data.dto.BucketItem
import com.telkomsigma.mobilecloudbisnis.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

class BucketAdapter : RecyclerView.Adapter<BucketAdapter.BucketViewHolder>() {
    interface BucketStateListener {
        fun onAllBucketsChanged(value: Boolean)
    }

    class BucketSwitchItem(
        val item: BucketItem,
        var enabled: Boolean
    ) {
        /**
         * Request for this row that has not finished yet. It is disposed before a new one starts,
         * so only the latest request for the row can report back.
         */
        var disposable: Disposable? = null
    }

    inner class BucketViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount() = items.size
    /**
     * Row ids come from the bucket id, widened to Long.
     */
    override fun getItemId(position: Int) = items[position].item.id.toLong()


    /**
     * The fragment refills this list in place and then calls notifyDataSetChanged.
     */
    val items = ArrayList<BucketSwitchItem>()
    var listener: BucketStateListener? = null

    /**
     * BucketSwitchItem does not override equals, so this set compares rows by identity. A row
     * toggled twice before a commit is queued once and sends only its final state.
     */
    val itemsToUpdate by lazy { mutableSetOf<BucketSwitchItem>() }
    private var debounceTimer: IntervalTimer? = null

    override fun onBindViewHolder(holder: BucketViewHolder, position: Int) {
        val item = items[position]
        val bucket = item.item
        // The bucket named "/" is titled with the device model instead of its name.
        val isRoot = bucket.name == "/"
        with(holder.itemView) {
            if (isRoot) {
                findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.title).text = Build.MODEL
            } else {
                findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.title).text = bucket.name
            }
            findViewById<AppCompatTextView>(R.id.path).text = bucket.path
            findViewById<SwitchCompat>(R.id.bucket_switch).isChecked = item.enabled
            findViewById<ConstraintLayout>(R.id.content_view).setOnClickListener {
                item.enabled = !item.enabled
                itemsToUpdate.add(item)
                scheduleCommit()
                // True only when no row is disabled. With rows [on, off] this is false; with an
                // empty list it is true.
                listener?.onAllBucketsChanged(!items.any { !it.enabled })
                // Uses the holder's current position rather than the captured position, which may
                // be stale after the list changes.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BucketViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bucket, parent, false)
        return BucketViewHolder(view)
    }

    fun commitPendingChanges() {
        // Stop a pending countdown before committing
        debounceTimer?.let {
            synchronized(it) {
                it.cancelled = true
                it.handler.removeMessages(1)
            }
        }
        for (item in itemsToUpdate) {
            item.disposable?.dispose()
            // On error the row's flag is flipped back and all rows are rebound, so the switch
            // shows the stored state again.
            item.disposable = PhotoManager.timeline
                .setBucketEnabled(item.item.id, item.enabled)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onComplete = {
                        logDebug("BucketListAdapter", "enableBucket operation success. For - ${item.item.path}")
                    },
                    onError = {
                        item.enabled = !item.enabled
                        notifyDataSetChanged()
                        logError("BucketListAdapter", "enableBucket operation failed. ", it)
                    }
                )
        }
        // The queue is cleared once all requests have started; each row now holds its own
        // subscription.
        itemsToUpdate.clear()
    }

    /**
     * Each call cancels the previous countdown before starting a new one. A burst of taps
     * therefore leads to a single commit when the taps stop.
     */
    fun scheduleCommit() {
        debounceTimer?.let {
            synchronized(it) {
                it.cancelled = true
                it.handler.removeMessages(1)
            }
        }
        val timer = object : IntervalTimer(2000) {
            override fun onFinish() {
                commitPendingChanges()
            }
        }
        // Start the countdown; commit at once when there is no delay
        synchronized(timer) {
            timer.cancelled = false
            // If the delay is zero or less, the commit runs at once and no message is posted.
            if (timer.millisInFuture <= 0L) {
                commitPendingChanges()
            } else {
                // With millisInFuture of 2000 and elapsedRealtime of 10000, the stop time is
                // 12000.
                timer.stopTimeInFuture = SystemClock.elapsedRealtime() + timer.millisInFuture
                timer.handler.sendMessage(timer.handler.obtainMessage(1))
            }
        }
        // The timer is kept so that the next schedule or commit can cancel it.
        debounceTimer = timer
    }


}
