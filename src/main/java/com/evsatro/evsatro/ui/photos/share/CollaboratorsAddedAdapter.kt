/*
 * Backs a RecyclerView of share collaborators from the nullable collaborators list, inflating one
 * item layout per row into a DualActionViewHolder. The holder's two actions report an adapter
 * position. The adapter turns that position back into the collaborator at that index and forwards
 * both to onItemClick or onPermissionClick.
 */
package com.evsatro.evsatro.ui.photos.share

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evsatro.cloudikephotos.features.share.data.SharedLinkItem
import com.telkomsigma.mobilecloudbisnis.R
import app.navargs.DualActionViewHolder

class CollaboratorsAddedAdapter(
    val onItemClick: (item: SharedLinkItem.Collaborator, index:Int) -> Unit,
    val onPermissionClick: (item: SharedLinkItem.Collaborator, index:Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null yields zero rows. It is a plain var, so reassigning it does not notify the adapter.
     */
    var collaborators: List<SharedLinkItem.Collaborator>? = null

    override fun getItemCount(): Int {
        val list = collaborators
        return list?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate = LayoutInflater.from(parent.context).inflate(R.layout.collaborator_list_item, parent, false)
        return DualActionViewHolder(inflate,
            onRemoveClick = { position ->
                onItemClick.invoke(collaborators!![position], position)
            },
            onPermissionClick = { position ->
                onPermissionClick.invoke(collaborators!![position], position)
            })
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as DualActionViewHolder).bind(collaborators!![position])
    }
}
