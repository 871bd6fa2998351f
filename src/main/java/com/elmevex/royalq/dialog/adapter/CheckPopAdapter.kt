/*
 * Shows a list of strings as a single-choice popup list. The picked row shows a check icon and
 * bold text, and every row except the last shows a divider. A tap updates selection, redraws the
 * affected rows and then notifies the optional listener with the position and text. Because
 * selection is a public var, code outside the adapter can also write it, but that does not redraw
 * any rows.
 */
package com.elmevex.royalq.dialog.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R

import io.dcloud.baselib.util.OtherUtils

class CheckPopAdapter
constructor(val mContext: Context, var selection: Int, val list: ArrayList<String>) : RecyclerView.Adapter<CheckPopAdapter.ViewHolder>() {
    // The inflater is first created when the adapter inflates its first row.
    private val mInflater by lazy {
        LayoutInflater.from(mContext)
    }
    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_pop_match_check, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.itemView.findViewById<TextView>(R.id.tv_item).text = item
        if (selection == position) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_item).typeface = Typeface.DEFAULT_BOLD
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_item).typeface = Typeface.DEFAULT
        }
        // The divider separates rows, so the last row hides it.
        if (position < list.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            // A tap is dropped before any state change when OtherUtils.isFastClick() returns true,
            // so neither selection nor the listener sees it.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Selection is updated and both rows are refreshed before the listener runs, so the
            // listener already sees the new selection. Tapping the row that is already picked
            // still fires the listener.
            val oriSel = selection
            selection = position
            notifyItemChanged(oriSel)
            notifyItemChanged(position)
            onItemClickListener?.onItemClick(position, item)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: String)
    }
}
