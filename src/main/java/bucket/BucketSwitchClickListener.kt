/*
 * Handles a tap on a bucket row by flipping its switch and storing the new state on the item, then
 * queues the item for update and asks the adapter to schedule a commit.
 */
package bucket

import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.evsatro.evsatro.ui.more.settings.bucket.BucketAdapter
import com.telkomsigma.mobilecloudbisnis.R

class BucketSwitchClickListener(val holder: BucketAdapter.BucketViewHolder,val adapter: BucketAdapter,val item: BucketAdapter.BucketSwitchItem): View.OnClickListener{
    override fun onClick(v: View?) {
        holder.itemView.findViewById<SwitchCompat>(R.id.bucket_switch).setChecked(
            !holder.itemView.findViewById<SwitchCompat>(R.id.bucket_switch).isChecked )
        var isChecked =  holder.itemView.findViewById<SwitchCompat>(R.id.bucket_switch).isChecked
        item.disposable?.dispose()
        item.enabled = isChecked
        adapter.itemsToUpdate.add(item)
        // Reports whether every bucket is now enabled; an empty list counts as all enabled.
        adapter.listener?.onAllBucketsChanged( adapter.items.all{
            it.enabled
        } )

        adapter.scheduleCommit()
    }

}
