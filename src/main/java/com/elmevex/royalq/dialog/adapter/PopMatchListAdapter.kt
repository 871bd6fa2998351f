/*
 * Shows a fixed list of strings in a RecyclerView using the item_pop_match_list row layout, and
 * passes the index of a tapped row to the listener registered through setOnItemClickListener. The
 * strings come in through the constructor and are never replaced.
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

class PopMatchListAdapter(mContext: Context, list: List<String>) :
    RecyclerView.Adapter<PopMatchListAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    val mContext: Context = mContext
    val list = list

    private var onItemClickListener: OnItemClickListener? = null


    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }


    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_pop_match_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tv_text).text = list[position]
        holder.itemView.setOnClickListener {
            // When OtherUtils.isFastClick() returns true, the click is ignored and no index is
            // reported.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The index is the one bound to this row. If no listener has been set, the safe call
            // skips it.
            onItemClickListener?.onItemClick(position)
        }

        // The divider separates rows, so the final row hides it. With two entries, row 0 shows it
        // and row 1 hides it.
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
