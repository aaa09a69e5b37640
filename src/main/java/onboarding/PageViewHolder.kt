/*
 * A RecyclerView holder that keeps its row view in view for binding.
 */
package onboarding

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PageViewHolder(@JvmField val view: View) : RecyclerView.ViewHolder(view)
