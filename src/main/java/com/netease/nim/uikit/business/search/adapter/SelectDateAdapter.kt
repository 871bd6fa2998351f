/*
 * Binds a list of months, each given as a list of IM messages, to rows that show a month header
 * and a day grid. setData stores the outer list. getView takes the month from the first message of
 * its row, builds that month's cells through getCalendarData and hands them to a new
 * SelectDateGridAdapter. getCalendarData pads the grid with empty cells before the first day and
 * attaches to each day the first matching message found by getIMMessageOfDay. Tapping a day that
 * has such a message opens DisplayMessageActivity for it.
 */
package com.netease.nim.uikit.business.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.netease.nim.uikit.R
import com.netease.nim.uikit.business.search.DisplayMessageActivity
import com.netease.nim.uikit.business.search.LunarUtils
import com.netease.nim.uikit.business.search.TimeUtils
import com.netease.nim.uikit.business.search.bean.MessageDayBean
import com.netease.nim.uikit.common.util.sys.TimeUtil
import com.netease.nim.uikit.widget.NoScrollGridView
import com.netease.nimlib.sdk.msg.model.IMMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
按月展示消息日历的列表适配器

 */
class SelectDateAdapter(val mContext: Context) : BaseAdapter() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private val mSimpleDateFormat = SimpleDateFormat("yyyy/MM")
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    private var list: List<List<IMMessage>>? = null
    /**
     * Replaces the outer list and redraws; passing null makes getCount return 0, so getView is not
     * asked for any row.
     */
    fun setData(list: List<List<IMMessage>>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ViewHolder
        // Views are inflated only when there is nothing to recycle; the holder is kept in the
        // view's tag so later binds skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.nim_item_select_date, parent, false)
            holder = ViewHolder()
            holder.mTvTime =
                convertView.findViewById<View>(R.id.tv_time) as TextView?
            holder.mNsgcDate =
                convertView.findViewById<View>(R.id.nsgc_date) as NoScrollGridView?
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Each inner list must be non-empty: its first message fixes both the header month and the
        // month whose grid is built.
        val message = list!![position][0]
        holder.mTvTime?.text=mSimpleDateFormat.format(Date(message.time))
        // A new cell list and grid adapter are built on every bind, so a recycled row never shows
        // another month's cells.
        val list = getCalendarData(
            message.time, list!![position]
        )
        val adapter =
            SelectDateGridAdapter(mContext, list)
        holder.mNsgcDate?.adapter = adapter
        // Here position is the grid cell index into this row's day list, shadowing the row
        // position; only cells carrying an anchor message open a page.
        holder.mNsgcDate?.setOnItemClickListener { parent, view, position, id ->
            val item = list[position]
            if (item.anchor != null) {
                DisplayMessageActivity.start(mContext, item.anchor)
            }
        }
        return convertView!!
    }

    override fun getItem(position: Int): Any {
        return list!![position]
    }

    override fun getCount(): Int {
        return if (list != null) list!!.size else 0
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class ViewHolder {
        var mTvTime: TextView? = null
        var mNsgcDate: NoScrollGridView? = null
    }

    /**
     * Builds one cell per grid slot: leading empty cells for the weekdays before the 1st, then one
     * cell per day up to the count from LunarUtils.getDayCount, stopping early at the first day
     * after today.
     */
    private fun getCalendarData(
        calendarTimeInMill: Long,
        monthList: List<IMMessage>
    ): List<MessageDayBean> {
        val allDayCount = LunarUtils.getDayCount(calendarTimeInMill)
        val calendar: Calendar = Calendar.getInstance()
        calendar.time = Date(calendarTimeInMill)

        calendar.set(Calendar.DAY_OF_MONTH, 1)

        /**
         * 1~1  2~2 3~3 4~4 5~5 6~6 7~0
         */
        val nullDayCount = calendar[Calendar.DAY_OF_WEEK] - 1
        // Example: if the 1st is a Wednesday, DAY_OF_WEEK is 4, giving 3 empty cells, and a count
        // of 31 gives 34 slots.
        val daySize = allDayCount + nullDayCount
        // A separate calendar takes only year and month from the message; its other fields start
        // from the current time, and the day is set inside the loop.
        val tempCalendar: Calendar = Calendar.getInstance()
        tempCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR))
        tempCalendar[Calendar.MONTH] = calendar[Calendar.MONTH]
        var calendarDataList: MutableList<MessageDayBean> = mutableListOf()
        if (daySize > 0) {

            var position = 0
            var dayT = 0
            // position is incremented in the test, so inside the body position - 1 is the
            // zero-based slot index.
            while (position++ < daySize) {
                // 占位格不推进日期，只有真实日期才累加
                tempCalendar[Calendar.DAY_OF_MONTH] = dayT + 1
                val resultDate = tempCalendar.timeInMillis
                // Placeholder slots also test day 1 here, so a month whose 1st is after today
                // yields no cells at all.
                if (TimeUtils.isAfterToday(resultDate)) {
                    break
                }
                // With 3 placeholders, slots 0 to 2 stay empty and slot 3 becomes day 1, after
                // which each slot advances one day.
                if (position - 1 >= nullDayCount) {
                    dayT++
                    val day = dayT.toString()
                    val time = tempCalendar.timeInMillis
                    val tempDate = tempCalendar.time
                    val messageDayBean = MessageDayBean(
                        day,
                        time,
                        getIMMessageOfDay(tempDate, monthList)
                    )
                    calendarDataList.add(messageDayBean)
                } else {
                    //添加null占位
                    val messageDayBean = MessageDayBean()
                    calendarDataList.add(messageDayBean)
                }
            }
        }
        return calendarDataList
    }

    /**
     * 获取当月中与指定日期同一天的第一条消息
     */
    private fun getIMMessageOfDay(day: Date, monthList: List<IMMessage>): IMMessage? {
        // Linear scan in list order, so the first-listed message of that day wins, not necessarily
        // the earliest by time; an empty list gives null.
        for (message in monthList) {
            if (TimeUtil.isSameDay(day, Date(message.time))) {
                return message
            }
        }
        return null
    }
}
