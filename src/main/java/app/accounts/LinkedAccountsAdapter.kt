/*
 * Shows each linked account as a list row whose icon, status text, progress widgets and buttons
 * follow the account's state string and result code. The owner assigns accounts, and each bind
 * reads it; nothing here calls notify, so the owner must do that after a change.
 * onCreateViewHolder inflates one layout per row and hands the three click callbacks to the
 * holder, and onBindViewHolder wires them to the row's buttons with the account id (plus the name
 * for import and cancel).
 */
package app.accounts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.getFormattedString
import com.evsatro.evsatro.tool.getString as getString2
import com.evsatro.evsatro.ui.utils.dpToPx
import com.evsatro.evsatro.ui.utils.setVisibleOrGone
import com.telkomsigma.mobilecloudbisnis.R
import kotlinx.android.synthetic.main.linked_account_item.view.*

class LinkedAccountsAdapter(
    val onCancelClick: (String, String) -> Unit,
    val onImportClick: (String, String) -> Unit,
    val onRemoveClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // A null list counts as zero rows.
    override fun getItemCount(): Int = accounts?.size ?: 0

    var accounts: List<LinkedAccountInfo>? = emptyList()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as LinkedAccountViewHolder).run {
            // Copied into a local val because accounts is a mutable property, and only a local
            // gets the smart cast to a non-null list after the check below.
            val accounts = this@LinkedAccountsAdapter.accounts
            if (!accounts.isNullOrEmpty()) {
                val linkedAccountInfo = accounts[position]
                // Any type other than "dropbox", null included, gets the Google icon.
                rootView.icon.setImageResource(
                    when (linkedAccountInfo.type) {
                        "dropbox" -> R.drawable.ic_linked_account_dropbox
                        else -> R.drawable.ic_linked_account_google
                    }
                )
                rootView.name.text = linkedAccountInfo.name
                // Unknown states fall back to the same text as "not added".
                rootView.description.text =
                    when (linkedAccountInfo.state) {
                        "not added" -> getString2(R.string.l_common_importNotEnabled)
                        "added", "started" -> getString2(R.string.l_import_gettingFiles)
                        "ready_to_download", "stored" -> getString2(R.string.l_common_to) + " " +
                            linkedAccountInfo.destinationPath
                        "cancellation" -> getFormattedString(
                            R.string.l_common_CopiedOutOf,
                            linkedAccountInfo.itemsImported,
                            linkedAccountInfo.itemsCount
                        )
                        "done" -> when (linkedAccountInfo.resultCode) {
                            // For 200 the row shows the copied-out-of counts only.
                            200 -> getFormattedString(
                                R.string.l_common_CopiedOutOf,
                                linkedAccountInfo.itemsImported,
                                linkedAccountInfo.itemsCount
                            )
                            // For 402 the counts get a second line from the space-error string.
                            402 -> getFormattedString(
                                R.string.l_common_CopiedOutOf,
                                linkedAccountInfo.itemsImported,
                                linkedAccountInfo.itemsCount
                            ) + "\n" + getString2(R.string.l_notification_spaceError)
                            // For 403 the counts are dropped; the import button is also hidden in
                            // this case, further down.
                            403 -> getString2(R.string.l_common_importNotEnabled)
                            else -> getFormattedString(
                                R.string.l_common_CopiedOutOf,
                                linkedAccountInfo.itemsImported,
                                linkedAccountInfo.itemsCount
                            ) + if (linkedAccountInfo.resultCode > 0) "\n" + getString2(
                                R.string.l_notification_importFailed
                            ) else ""
                        }
                        else -> getString2(R.string.l_common_importNotEnabled)
                    }
                // The progress bar and its two texts show only while files are being transferred;
                // "added" and "started" show status text without a bar.
                val showProgress = linkedAccountInfo.state == "ready_to_download"
                        || linkedAccountInfo.state == "stored"
                // The margin is set on every bind, because holders are reused: a holder that moves
                // away from position 0 must get the 16dp gap back.
                rootView.layoutParams = (rootView.layoutParams as RecyclerView.LayoutParams).apply {
                    topMargin = if (position != 0) dpToPx(16) else 0
                }
                rootView.progress.setVisibleOrGone(showProgress)
                rootView.importing_txt.setVisibleOrGone(showProgress)
                rootView.percent_txt.setVisibleOrGone(showProgress)
                // Cancel shows for every state except the three final ones, unknown states
                // included.
                rootView.btn_cancel.setVisibleOrGone(
                    linkedAccountInfo.state != "not added" &&
                    linkedAccountInfo.state != "done" &&
                    linkedAccountInfo.state != "cancellation"
                )
                // && binds tighter than ||, so this reads: "not added", or "done" with any code
                // but 403, or "cancellation".
                rootView.btn_import.setVisibleOrGone(
                    linkedAccountInfo.state == "not added" ||
                    linkedAccountInfo.state == "done" && linkedAccountInfo.resultCode != 403 ||
                    linkedAccountInfo.state == "cancellation"
                )
                // Unlike import, remove ignores the result code.
                rootView.btn_remove.setVisibleOrGone(
                    linkedAccountInfo.state == "not added" ||
                    linkedAccountInfo.state == "done" ||
                    linkedAccountInfo.state == "cancellation"
                )
                // Texts are filled even when hidden, so they are already current when a later bind
                // shows them.
                rootView.importing_txt.text = getFormattedString(
                    R.string.l_common_ImportingProgressBar,
                    linkedAccountInfo.itemsImported,
                    linkedAccountInfo.itemsCount
                )
                rootView.percent_txt.text = "${linkedAccountInfo.progress}%"
                rootView.progress.progress = linkedAccountInfo.progress
                // Listeners are reassigned on each bind and capture the current item, so a reused
                // row never reports an earlier account.
                rootView.btn_remove.setOnClickListener { onRemoveClick(linkedAccountInfo.accountId) }
                // name!! throws when the account's name is null at click time.
                rootView.btn_import.setOnClickListener { onImportClick(linkedAccountInfo.accountId, linkedAccountInfo.name!!) }
                rootView.btn_cancel.setOnClickListener { onCancelClick(linkedAccountInfo.accountId, linkedAccountInfo.name!!) }
            }
        }
    }

    // attachToRoot is false because RecyclerView adds the view itself; passing parent still gives
    // the view RecyclerView.LayoutParams, which the margin code casts to.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.linked_account_item, parent, false)
        return LinkedAccountViewHolder(view, onCancelClick, onImportClick, onRemoveClick)
    }

    // Inside run in onBindViewHolder, the holder is the receiver, so its copies of the callbacks
    // are the ones invoked.
    class LinkedAccountViewHolder(
        rootView: View,
        val onCancelClick: (String, String) -> Unit,
        val onImportClick: (String, String) -> Unit,
        val onRemoveClick: (String) -> Unit
    ) : RecyclerView.ViewHolder(rootView) {
        val rootView: View = rootView

        companion object {
            const val VIEW_TYPE_ITEM = 0
         }
    }
}
