/*
 * Renders one day cell of a month grid from a MessageDayBean. Cells with a day string show the
 * number: dark when the day has an anchor message and grey when it does not. Today's cell then
 * overrides this with white text on a circular background and shows the today label. Cells without
 * a day string are placeholders and are shown with empty text.
 */
package com.netease.nim.uikit.business.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.TimeUtils
import com.netease.nim.uikit.business.search.bean.MessageDayBean
import java.text.SimpleDateFormat

class SelectDateGridAdapter(
    val mContext: Context,
    val list: List<MessageDayBean>?
) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder
        // Views are inflated only when none is recycled; the holder in the tag avoids repeated
        // lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nim_item_select_date_grid, parent, false)
            holder = ViewHolder()
            holder.mTvDay =
                convertView.findViewById<View>(R.id.tv_day) as TextView?
            holder.mTvToday =
                convertView.findViewById<View>(R.id.tv_today) as TextView?
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // list!! relies on getCount returning 0 for a null list, so getView is not called in that
        // case.
        val bean = list!![position]
        if (bean.dayStr != null) {
            holder.mTvDay?.text = bean.dayStr
            val today = TimeUtils.isToday(bean.time)
            // The colour is chosen before the today check because the today branch replaces it.
            if (bean.anchor != null) {
                holder.mTvDay?.setTextColor(ContextCompat.getColor(mContext, R.color.color_131313))
            } else {
                holder.mTvDay?.setTextColor(ContextCompat.getColor(mContext, R.color.color_999999))
            }
            if (today) {
                holder.mTvToday?.visibility = View.VISIBLE
                // -0x1 is the ARGB int 0xFFFFFFFF, opaque white.
                holder.mTvDay?.setTextColor(-0x1)
                holder.mTvDay?.setBackgroundResource(R.drawable.bg_circle_336feb_shape)
            } else {
                holder.mTvToday?.visibility = View.INVISIBLE
                // Clearing the background is needed because a recycled view may still carry the
                // today circle.
                holder.mTvDay?.background = null
            }
        } else {
            // Placeholder cells hide the today label and clear the text so a recycled day number
            // does not remain.
            holder.mTvToday?.visibility = View.INVISIBLE
            holder.mTvDay?.text = ""
        }
        return convertView!!
    }

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        // A null list counts as empty.
        return list?.size ?: 0
    }

    inner class ViewHolder {
        var mTvDay: TextView? = null
        var mTvToday: TextView? = null
    }
}
