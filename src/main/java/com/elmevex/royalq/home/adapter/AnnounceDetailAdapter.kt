/*
 * Lists announcement entries, showing each entry's content and, unless showTime is false, its
 * creation time, and passes row taps to a registered listener. The list comes from the constructor
 * or from setData. maxCount limits how many leading entries appear.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import io.dcloud.mvp.module.AnnounceTitleBean

/**
 * 公告列表
 */
class AnnounceDetailAdapter(val mContext: Context, val maxCount: Int? = null,
                            val showTime: Boolean? = false,
                            var list: List<AnnounceTitleBean.Data>? = null) : RecyclerView.Adapter<AnnounceDetailAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(data: AnnounceTitleBean.Data)
    }

    /**
     * Swaps in the whole list and notifies with no diffing, so every visible row is bound again; a
     * null list leaves no rows.
     */
    fun setData(list: List<AnnounceTitleBean.Data>?) {
        this.list = list
        notifyDataSetChanged()
    }

    private var onItemClickListener: OnItemClickListener? = null
    private var inflater: LayoutInflater = LayoutInflater.from(mContext)

    // 点击监听
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnnounceDetailAdapter.ViewHolder {
        val view = inflater.inflate(R.layout.item_announcement, parent, false)
        return ViewHolder(view)
    }

    /**
     * For example, 10 entries with maxCount 3 give 3 rows, 2 entries with maxCount 3 give 2, and a
     * null maxCount shows every entry.
     */
    override fun getItemCount(): Int {
        if (list == null)
            return 0
        return when (maxCount != null && list!!.size > maxCount) {
            true -> maxCount
            else -> list!!.size
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion relies on getItemCount returning 0 while list is null, so no row
        // is bound then.
        val data = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_title).text = data.content
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = data.createtime
        // Only false hides the time; a null showTime shows it, the same as true.
        if (showTime == false)
            holder.itemView.findViewById<TextView>(R.id.tv_time).visibility = View.GONE
        else
            holder.itemView.findViewById<TextView>(R.id.tv_time).visibility = View.VISIBLE
        // The divider shows on every row except the one at the last index of list.
        if (position < list!!.size - 1)
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        else
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        // The listener field is read when the tap happens, so a listener set after binding still
        // gets the tap.
        holder.itemView.setOnClickListener {
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(data)
            }
        }
    }

    inner class ViewHolder internal constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView)

}
