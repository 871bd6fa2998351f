/*
 * Shows a fixed list of reminder messages as read-only text rows in a RecyclerView. The rows take
 * no clicks.
 */
package com.elmevex.royalq.dialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R

class ReminderListAdapter(mContext: Context, list: List<String>) :
    RecyclerView.Adapter<ReminderListAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    val mContext: Context = mContext
    val list = list

    /**
     * Looks up tv_message once when the holder is created, so each bind only sets text instead of
     * searching the view tree.
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tv_message: TextView = itemView.findViewById(com.royalq.royalq.R.id.tv_message)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_dialog_reminder, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each row shows the string at its position. An empty list yields no rows.
        holder.tv_message.text = list[position]
    }
}
