/*
 * Lists search-history strings in a RecyclerView and passes a tapped entry's text to an optional
 * OnItemClickListener. setData replaces the list and redraws all rows. The listener is read only
 * when a click happens, so it can be set before or after the data.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R

import io.dcloud.baselib.util.OtherUtils

class SearchHistoryAdapter(val mContext: Context) :
    RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<String>? = null
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(list: List<String>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_search_history, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only reached with a non-null list, because getItemCount is 0 while list is null.
        val data = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_text).text = data
        // Only the text view is clickable, not the whole row. Clicks made before a listener is
        // set, or flagged by OtherUtils.isFastClick, are ignored.
        holder.itemView.findViewById<TextView>(R.id.tv_text).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            onItemClickListener?.onItemClick(data)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(text: String)
    }

}
