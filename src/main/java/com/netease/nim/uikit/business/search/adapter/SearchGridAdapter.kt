/*
 * Grid adapter that shows the content text of each SearchBean, one text cell per item, from a list
 * fixed at construction.
 */
package com.netease.nim.uikit.business.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.bean.SearchBean

class SearchGridAdapter(val mContext: Context, val list: List<SearchBean>?) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        // A null list yields zero cells, so the grid never asks getView or getItem, which use !!,
        // for any position.
        return list?.size ?: 0
    }

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val v: View
        // New cells inflate the layout and store the holder in the tag; recycled cells reuse that
        // holder and only have their text replaced.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.nim_item_message_search_specified, parent, false)
            holder = ViewHolder()
            holder.tv_specified = v.findViewById(R.id.tv_specified)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }

        holder.tv_specified?.text = list!![position].content
        return v
    }

    inner class ViewHolder {
        var tv_specified: TextView? = null
    }

}
