/*
 * Lists profit transfers, one row per TransferBean, showing the sender's name, the amount in USDT
 * and the update time. setData replaces the list and redraws every row. A divider separates each
 * row from the next and is hidden under the last row.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.TransferBean
import io.dcloud.baselib.util.OtherUtils
import java.text.SimpleDateFormat

class SyncProfitAdapter(val mContext: Context) :
    RecyclerView.Adapter<SyncProfitAdapter.ViewHolder>() {

    private var list: MutableList<TransferBean>? = null
    private val mInflater: LayoutInflater
    /**
     * Shared by all rows; updatedAt is read as epoch milliseconds in the default time zone.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    fun setData(list: MutableList<TransferBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_sync_profit, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean: TransferBean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.fromUserName
        // A null or empty amount shows as 0; any other value is passed to
        // OtherUtils.numberFormatLocalMax as the raw string with a limit of 8.
        var amount = if (bean.amount.isNullOrEmpty()) {
            "0"
        } else {
            bean.amount
        }
        holder.itemView.findViewById<TextView>(R.id.tv_profit).text = OtherUtils.numberFormatLocalMax(amount, 8) + " USDT"

        holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(bean.updatedAt)
        // The divider appears only between rows: with 3 items, positions 0 and 1 show it and
        // position 2 hides it. The ?: 0 keeps the comparison defined if list is null.
        if (position < (list?.size ?: 0) - 1) {
            holder.itemView.findViewById<View>( R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>( R.id.divider).visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return if (null == list) 0 else list!!.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
