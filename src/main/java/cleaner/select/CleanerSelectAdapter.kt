/*
 * Shows trash entries as selectable rows, with a name, a size and age line, a checkbox and a
 * thumbnail or a type icon. Only TrashFileItem entries get their views filled. The selection lives
 * in selectedItems, and each row's ItemClickListener is handed that same list, so clicks change it
 * in place. The listener then fires the onSelectionChanged callback that the row's holder captured
 * when it was created, so the callback must be set before rows are created.
 */
package cleaner.select

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.evsatro.evsatro.App
import com.evsatro.evsatro.tool.CommonUtils
import com.evsatro.evsatro.tool.formatFileSize
import com.evsatro.evsatro.tool.getDrawable
import com.evsatro.evsatro.tool.getFormattedString
import com.evsatro.evsatro.ui.files.adapter.FilesAdapter
import com.evsatro.cloudikecleaner.data.dto.TrashFileItem
import com.evsatro.cloudikecleaner.data.dto.TrashItem
import com.telkomsigma.mobilecloudbisnis.R
import java.io.File

class CleanerSelectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Copied into each ItemViewHolder in onCreateViewHolder, so assigning it later does not reach
     * holders that already exist.
     */
    var onSelectionChanged: (() -> Unit)? = null

    var items: List<TrashItem> = listOf()

    /**
     * Bind checks the checkbox when this list contains the item, using TrashItem equality. It can
     * be replaced from outside, and a notifyDataSetChanged is then needed so rows pick up the new
     * list.
     */
    var selectedItems: MutableList<TrashItem> = mutableListOf()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast relies on onCreateViewHolder returning an ItemViewHolder for every view type.
        val holder = holder as ItemViewHolder

        val item = items[position]
        // The click listener keeps this list instance, so a row bound before selectedItems is
        // reassigned keeps changing the old list until it is bound again.
        val selectedItems = selectedItems
        // Entries of any other TrashItem type get no binding here.
        if (item is TrashFileItem) {
            val file = File(item.path)
            val itemView = holder.view
            itemView.findViewById<AppCompatTextView>(com.evsatro.cloudikefiles.R.id.title).text = item.name
            // Size and modification time are read from the file on disk at every bind, not taken
            // from the item.
            itemView.findViewById<AppCompatTextView>(R.id.subtitle).text =
                getFormattedString(
                    R.string.l_files_itemDateFormat,
                    formatFileSize(file.length()),
                    CommonUtils.getRelativeTime(file.lastModified())
                )
            itemView.findViewById<AppCompatCheckBox>(R.id.check_box).isChecked =
                selectedItems.contains(item)
            // Matching ignores case, so "Photo.JPG" gives "jpg". A name with no dot is used whole,
            // so "README" gives "readme" and falls to the default icon.
            val extension = item.name.substringAfterLast('.', item.name).lowercase()
            val imageRes = when (extension) {
                "jpg", "png", "gif" -> R.drawable.icon_list_image
                "avi", "mp4", "mkv" -> R.drawable.icon_list_video
                "mp3", "aac", "wav", "wma", "flac" -> R.drawable.icon_list_audio
                "pdf" -> R.drawable.icon_list_ebook_pdf
                "ebook" -> R.drawable.icon_list_ebook
                "doc", "docx" -> R.drawable.icon_list_document_office
                "xls", "xlsx" -> R.drawable.icon_list_spreadsheet
                "ppt", "pptx" -> R.drawable.icon_list_presentation
                "rtf", "txt" -> R.drawable.icon_list_document_text
                "zip", "rar", "7z" -> R.drawable.icon_list_archive
                "exe", "apk" -> R.drawable.icon_list_application
                "bin" -> R.drawable.icon_list_binary
                else -> R.drawable.icon_list_default
            }
            // Images and videos get a loaded thumbnail, other files show their type icon
            if (imageRes == R.drawable.icon_list_image || imageRes == R.drawable.icon_list_video) {
                // The type icon is both placeholder and error image, so a file that fails to
                // decode still shows its icon. Size and request options are shared with
                // FilesAdapter.
                Glide.with(itemView)
                    .load(file)
                    .override(FilesAdapter.imgSize)
                    .placeholder(ContextCompat.getDrawable(App.instance.themeContext, imageRes))
                    .error(ContextCompat.getDrawable(App.instance.themeContext, imageRes))
                    .apply(FilesAdapter.requestOptions)
                    .into(itemView.findViewById<AppCompatImageView>(R.id.thumbnail))
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.thumbnail)
                    .setImageResource(imageRes)
            }
            // A new listener is set on every bind, so a recycled row always acts on the item it
            // currently shows.
            itemView.findViewById<ConstraintLayout>(R.id.content_view)
                .setOnClickListener(ItemClickListener(holder, selectedItems, item))
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_cleaner_selectable, parent, false)
        return ItemViewHolder(view, onSelectionChanged)
    }

    /**
     * onItemClick is the selection callback captured at creation, and ItemClickListener invokes it
     * after each toggle.
     */
    class ItemViewHolder(val view: View, val onItemClick: (() -> Unit)?) :
        RecyclerView.ViewHolder(view)
}
