/*
 * Backs an AdapterView list of complaint reason strings and tracks one selected index. That index
 * is drawn as the selected state of its row's text and read back through complaintReason.
 * setSelection redraws all rows so the previous choice is cleared.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.elmevex.royalq.R

class ComplaintAdapter(val mContext: Context, val list: List<String>) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * -1 means nothing has been chosen.
     */
    private var selection:Int = -1

    fun setSelection(selection: Int) {
        this.selection = selection
        notifyDataSetChanged()
    }

    /**
     * Null when no index inside list is selected, for example before the first setSelection or
     * after an out-of-range one.
     */
    val complaintReason: String?
        get() {
        return if (selection in 0 until list.size) {
            list[selection]
        } else {
            null
        }
    }

    override fun getCount(): Int {
        // At most nine reasons are shown
        return if (list.size <= 9) list.size else 9
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder
        // Reuses convertView and keeps its TextView in the tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.item_complaint, parent, false)
            holder = ViewHolder()
            holder.tv_text = view.findViewById(net.gardavex.nim.R.id.tv_text)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        holder.tv_text!!.text = list[position]
        holder.tv_text!!.isSelected = position == selection
        return view
    }

    inner class ViewHolder {
        var tv_text: TextView? = null
    }
}
