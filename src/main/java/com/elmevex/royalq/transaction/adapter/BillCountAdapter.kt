/*
 * Renders per-day income totals as rows, showing the year and month-day parsed from each entry's
 * date string along with its total profit. Tapping a row hands that day's parsed timestamp and
 * profit text to the listener registered with setOnItemClickListener. If no listener is set, taps
 * do nothing.
 */
package com.elmevex.royalq.transaction.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.DayIncomeBean

import io.dcloud.baselib.util.OtherUtils

import java.text.SimpleDateFormat

class BillCountAdapter(val mContext: Context) :
    RecyclerView.Adapter<BillCountAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater
    private var list: List<DayIncomeBean>? = null
    private val sdf = SimpleDateFormat("MM-dd")
    /**
     * Parses the incoming day strings; sdf and yearSdf then reformat the resulting timestamp for
     * display, all in the default time zone.
     */
    private val itemSdf = SimpleDateFormat("yyyy/MM/dd")
    private val yearSdf = SimpleDateFormat("yyyy")
    /**
     * Optional and replaced on each setOnItemClickListener call. It is read at tap time, so a
     * listener set after binding still receives clicks.
     */
    private var onItemClickListener: OnItemClickListener? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<DayIncomeBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_bill_count, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemData = list!![position]
        // A null or empty time maps to 0L, which displays as the epoch date. A non-empty string
        // not in year/month/day form makes parse throw ParseException.
        val itemTime = if (itemData.time.isNullOrEmpty()) 0L else itemSdf.parse(itemData.time)?.time ?: 0L
        holder.itemView.findViewById<TextView>(R.id.tv_year).text =
            yearSdf.format(itemTime)
        holder.itemView.findViewById<TextView>(R.id.tv_date).text =
            sdf.format(itemTime)

        val itemProfit =  itemData.total.let { if (it.isNullOrEmpty()) "0" else it }
        holder.itemView.findViewById<TextView>(R.id.tv_profit).text = "${OtherUtils.numberFormatLocalMax(itemProfit,8)} USDT"
        // A fresh click handler is attached on each bind, so a recycled row reports the values of
        // the position it now shows rather than an earlier one.
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(itemTime,itemProfit) }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(timestamp: Long, profit: String)
    }
}
