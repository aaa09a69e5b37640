/*
 * The row count is members.size + 1, and every row is a plain TextView built in code.
 * onBindViewHolder compares the position with members.size to pick a member row or the trailing
 * row. Assigning members notifies nothing, so the caller must refresh the adapter.
 */
package app.family.ui

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikephotos.core.data.dto.FamilyMemberItem
import com.evsatro.evsatro.ui.utils.dpToPx
import com.telkomsigma.mobilecloudbisnis.R

/**
 * Rows of the family members screen: one per member (a tap calls onMemberClick with it), then a
 * last row that deletes the family (a tap calls onInvite).
 */
class FamilyMembersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var members: List<FamilyMemberItem> = emptyList()
    var onMemberClick: ((FamilyMemberItem) -> Unit)? = null
    var onInvite: (() -> Unit)? = null

    private class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * With no members, the list still shows one row, the trailing one.
     */
    override fun getItemCount(): Int = members.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val text = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        return RowHolder(text)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val text = (holder as RowHolder).text
        if (position < members.size) {
            val member = members[position]
            // Empty or whitespace-only names fall back to the numeric userId.
            text.text = member.name.ifBlank { member.userId.toString() }
            // The listener is set again on every bind, so a recycled row reports its current
            // member.
            text.setOnClickListener { onMemberClick?.invoke(member) }
        } else {
            text.setText(R.string.l_family_deleteFamilyTitle)
            // The trailing row's tap calls onInvite, with no member passed.
            text.setOnClickListener { onInvite?.invoke() }
        }
    }
}
