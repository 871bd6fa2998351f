/*
 * List adapter for media history in which each row is one group of messages with a title and a
 * grid of thumbnails. setData supplies the groups. Each row builds a new MediaHistoryGridAdapter
 * over its group and opens ImageGalleryActivity for the tapped message.
 */
package com.netease.nim.uikit.business.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.ImageGalleryActivity
import com.netease.nim.uikit.business.search.TimeUtils
import com.netease.nim.uikit.widget.NoScrollGridView
import com.netease.nimlib.sdk.msg.model.IMMessage
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 历史消息查询
 */
class MediaHistoryListAdapter(val mContext: Context) : BaseAdapter() {

    private var list: List<List<IMMessage>>? = null
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Uses the default locale and time zone and turns a time into the year and a two-digit month
     * separated by a slash.
     */
    private val sdf: SimpleDateFormat = SimpleDateFormat("yyyy/MM")

    fun setData(list: List<List<IMMessage>>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val v: View
        if (convertView == null) {
            v = mInflater.inflate(R.layout.nim_item_message_history_media, parent, false)
            holder = ViewHolder()
            holder.mTvTitle = v.findViewById(R.id.tv_title)
            holder.mNsgvMedia = v.findViewById(R.id.nsgv_media)
            v.tag = holder
        } else {
            v = convertView
            holder = v.tag as ViewHolder
        }

        val msgs = list!![position]
        // The title comes from the first message only, so every group must hold at least one
        // message.
        val msg = msgs[0]
        // The week check runs first, so a message from this week shows the week title even when it
        // also falls in this month. Older messages fall back to the year/month pattern.
        if (TimeUtils.isThisWeek(msg.time)) {
            holder.mTvTitle?.text = mContext.getString(R.string.this_week)
        } else if (TimeUtils.isThisMonth(msg.time)) {
            holder.mTvTitle?.text = mContext.getString(R.string.this_month)
        } else {
            holder.mTvTitle?.text = sdf.format(Date(msgs[0].time))
        }

        val adapter = MediaHistoryGridAdapter(mContext, msgs)
        holder.mNsgvMedia?.adapter = adapter
        // The lambda's position is the index within this row's grid and shadows the row position;
        // it picks the message from the same group.
        holder.mNsgvMedia?.setOnItemClickListener { _, _, position, _ ->
            val message = msgs[position]
            ImageGalleryActivity.start(mContext, message)
        }

        return v
    }

    inner class ViewHolder {
        var mTvTitle: TextView? = null
        var mNsgvMedia: NoScrollGridView? = null
    }

}
