/*
 * Lists plain strings in a RecyclerView, one text row per entry, and reports taps by row index to
 * a listener set through setOnItemClickListener. The list is fixed at construction, so the row
 * count never changes for an instance.
 */
package com.elmevex.royalq.dialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R

import io.dcloud.baselib.util.OtherUtils

class PopListAdapter(mContext: Context, list: List<String>) :
    RecyclerView.Adapter<PopListAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    val mContext: Context = mContext
    val list = list

    private var onItemClickListener: OnItemClickListener? = null


    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }


    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_pop_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_text).text = list[position]
        holder.itemView.setOnClickListener {
            // Taps that OtherUtils.isFastClick() flags are dropped, so the listener is not called
            // for them.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Reports the position captured when the row was bound. With no listener set, the tap
            // does nothing.
            onItemClickListener?.onItemClick(position)
        }

        // Only the last row hides its divider. With four entries, rows 0 to 2 show it and row 3
        // does not.
        if (position < list.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    interface OnItemClickListener {
        /**
         * 点击事件
         */
        fun onItemClick(position: Int)
    }
}
