/*
 * RecyclerView adapter that shows team members as rows with avatar and name. Rows are filled
 * through setData, and taps are reported by position to an optional listener.
 */
package com.netease.nim.uikit.business.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.bean.IndexTeamMember
import com.netease.nim.uikit.common.ui.imageview.HeadImageView

class IndexTeamMemberAdapter(mContext: Context) : RecyclerView.Adapter<IndexTeamMemberAdapter.ViewHolder>() {

    private var list: List<IndexTeamMember>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Replaces the list reference and redraws every row; a null list shows no rows.
     */
    fun setData(list: List<IndexTeamMember>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var hiv_head: HeadImageView = itemView.findViewById(R.id.hiv_head)
        var tv_name: TextView = itemView.findViewById(R.id.tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.nim_item_group_member, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder, which dereferences the list with
        // !!, is only reached after setData has given a non-null list.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contact = list!![position]
        holder.tv_name.text = contact.name
        holder.hiv_head.loadBuddyAvatar(contact.teamMember.account)
        // Taps do nothing until setOnItemClickListener is called, and the listener receives only
        // the index, not the member itself.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(position)
        }
    }

}
