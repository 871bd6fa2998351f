/*
 * Shows a fixed list of strings as a single-choice list. The chosen row gets a visible check icon
 * and a bg_2 background. The adapter keeps the choice itself and exposes it as a read-only
 * selection property, with no listener, so a caller reads selection whenever it needs the result.
 */
package com.elmevex.royalq.dialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R

class BottomCheckAdapter
constructor(val mContext: Context, val list: List<String>, selection: Int) :
        RecyclerView.Adapter<BottomCheckAdapter.ViewHolder>() {
    // Only row taps change the value after construction. It starts from the constructor argument,
    // which may be an index that matches no row.
    var selection = selection
        private set
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_bottom_check, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tv_item.text = list[position]
        if (position == selection) {
            holder.iv_check.visibility = View.VISIBLE
            holder.tv_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_2))
        } else {
            holder.iv_check.visibility = View.GONE
            holder.tv_item.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_transparent))
        }
        // Only the previous and the new rows are rebound, not the whole list. Moving from 2 to 5
        // redraws rows 2 and 5. Tapping the picked row rebinds that one row twice and leaves
        // selection unchanged.
        holder.itemView.setOnClickListener {
            val oriSel = selection
            selection = position
            notifyItemChanged(oriSel)
            notifyItemChanged(position)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_item: TextView = itemView.findViewById(com.royalq.royalq.R.id.tv_item)
        val iv_check: ImageView = itemView.findViewById(com.royalq.royalq.R.id.iv_check)
    }
}
