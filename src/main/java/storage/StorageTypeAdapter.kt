/*
 * Shows one row per storage type with its name, a pluralized item count and a size in the largest
 * fitting unit. items is a public list that the caller fills. The adapter only reads it and never
 * notifies itself, so a caller that changes it must notify the adapter. Each row binds its text
 * views by looking them up in the inflated item_storage_type layout.
 */
package storage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.evsatro.tool.getFormattedString
import com.evsatro.evsatro.tool.getQuantityText
import com.telkomsigma.mobilecloudbisnis.R

class StorageTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: MutableList<StorageTypeItem> = mutableListOf()

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The cast holds because onCreateViewHolder only creates StorageTypeViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as StorageTypeViewHolder).also { h ->
            val item = items[position]

            h.containerView.run {
                findViewById<AppCompatTextView>(R.id.tv_type_name).text = item.typeName
                findViewById<AppCompatTextView>(R.id.tv_type_count).text =
                    getQuantityText(R.plurals.l_common_itemsCount, item.itemCount)
                findViewById<AppCompatTextView>(R.id.tv_type_size).text =
                    when {
                        item.sizeBytes < 820 /* 0,8 KB */ -> getFormattedString(
                            R.string.l_settings_usedBytesFormat,
                            item.sizeBytes
                        )
                        item.sizeBytes < 820L * 1024 -> 1024F.let { kb ->
                            (item.sizeBytes / kb).let { usedKB ->
                                getFormattedString(
                                    if (StorageTypeItem.isWholeFloat(usedKB)) R.string.l_settings_usedKBFormatInteger
                                    else R.string.l_settings_usedKBFormatFloat,
                                    usedKB
                                )
                            }
                        }
                        item.sizeBytes < 820L * 1024 * 1024 -> (1024F * 1024).let { mb ->
                            (item.sizeBytes / mb).let { usedMB ->
                                getFormattedString(
                                    if (StorageTypeItem.isWholeFloat(usedMB)) R.string.l_settings_usedMBFormatInteger
                                    else R.string.l_settings_usedMBFormatFloat,
                                    usedMB
                                )
                            }
                        }
                        else -> (1024F * 1024 * 1024).let { gb ->
                            (item.sizeBytes / gb).let { usedGB ->
                                getFormattedString(
                                    if (StorageTypeItem.isWholeFloat(usedGB)) R.string.l_settings_usedGBFormatInteger
                                    else R.string.l_settings_usedGBFormatFloat,
                                    usedGB
                                )
                            }
                        }
                    }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false so that RecyclerView attaches the row itself.
        return StorageTypeViewHolder(

            LayoutInflater.from(parent.context).inflate(
                R.layout.item_storage_type, parent, false
            )

        )
    }

    class StorageTypeViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView)

}
