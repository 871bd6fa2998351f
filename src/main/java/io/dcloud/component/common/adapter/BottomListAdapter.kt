/*
 * Shows a list of strings as rows inflated from item_bottom_list and reports each tap as a row
 * position to an optional listener.
 */
package io.dcloud.component.common.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.dcloud.component.R

class BottomListAdapter(val mContext: Context,
                        val list: MutableList<String>,
                        val onItemClickListener: OnItemClickListener?) : RecyclerView.Adapter<BottomListAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(mContext)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_bottom_list, parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.textView.text = list[position]
        // The position reported is the one this holder was bound with. With a null listener, a tap
        // does nothing.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(position)
        }
    }

    /**
     * The text view is looked up once per holder, so binding only has to set its text.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.textView)
    }

    /**
     * Receives the index into list of the row that was tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
