/*
 * Shows a list of exchange API lines in a RecyclerView. Each row has a 1-based line label, a
 * checkbox marking the single selected line and, when a speed is known, a latency readout with a
 * coloured dot. setData stores the list and preselects the row whose URL matches the base URL of
 * its exchange's HTTP manager, and setSelection can move the check later. Both redraw every row.
 * Row taps go to the registered OnItemClickListener, except taps that OtherUtils.isFastClick
 * drops.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.binance.api.BinanceHttpManager
import com.elmevex.royalq.exchange.coinbase.api.CoinbaseHttpManager
import com.elmevex.royalq.exchange.huobi.api.HuobiHttpManager
import com.elmevex.royalq.module.ExchangeLineBean

import io.dcloud.baselib.util.OtherUtils

class ExchangeLineAdapter(val mContext: Context) :
    RecyclerView.Adapter<ExchangeLineAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null
    private val mInflater = LayoutInflater.from(mContext)
    private var list: MutableList<ExchangeLineBean>? = null
    /**
     * Index of the checked row. -1 matches no position, so no box is checked until setData finds a
     * match or setSelection is called.
     */
    private var selection = -1

    fun setData(list: MutableList<ExchangeLineBean>?) {
        this.list = list
        // Preselect the line whose API URL is the one currently in use
        if (!this.list.isNullOrEmpty()) {
            for (i in list!!.indices) {
                val item = list[i]
                // The comparison expects the manager's base URL to be apiUrl plus one trailing
                // slash, so apiUrl "a" matches baseUrl "a/". The exchange name must also match, so
                // an equal URL listed under another exchange is not selected.
                if ((item.exchange == "binance" && item.apiUrl + "/" == BinanceHttpManager.baseUrl)
                    || (item.exchange == "huobi" && item.apiUrl + "/" == HuobiHttpManager.baseUrl)
                    || (item.exchange == "coinbasepro" && item.apiUrl + "/" == CoinbaseHttpManager.baseUrl)
                ) {
                    // The loop never breaks, so if several rows match, the last one wins. If none
                    // match, selection keeps whatever value it had before.
                    selection = i
                }
            }
        }
        this.notifyDataSetChanged()
    }

    /**
     * There is no bounds check. A position outside the list simply leaves every box unchecked
     * after the redraw.
     */
    fun setSelection(position: Int) {
        selection = position
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_exchange_line, parent, false))
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // list is non-null here because getItemCount returns 0 while it is null, so no row gets
        // bound.
        val item = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_line).text =
            String.format(mContext.getString(R.string.line_number), (position + 1).toString())
        holder.itemView.findViewById<CheckBox>(R.id.cb_check).isChecked = selection == position

        if (item.speed != null) {
            holder.itemView.findViewById<TextView>(R.id.tv_speed).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.iv_speed).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_speed).text = "${item.speed}ms"

            // Latency buckets work as follows. 1–999 ms gets the first dot and 1000–4999 ms the
            // second. Everything else, including 0, negatives and 5000 or more, gets the third.
            // For example, 1200 gives the second dot.
            when(item.speed!!) {
                in 1L..999L -> {
                    holder.itemView.findViewById<ImageView>(R.id.iv_speed).setImageResource(R.drawable.bg_dot_6_19a45f_shape)
                }
                in 1000L..4999L-> {
                    holder.itemView.findViewById<ImageView>(R.id.iv_speed).setImageResource(R.drawable.bg_dot_6_fbb11b_shape)
                }
                else -> {
                    holder.itemView.findViewById<ImageView>(R.id.iv_speed).setImageResource(R.drawable.bg_dot_6_f0636c_shape)
                }
            }
        } else {
            // With no measured speed, both the text and the dot are removed from the layout.
            holder.itemView.findViewById<TextView>(R.id.tv_speed).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.iv_speed).visibility = View.GONE
        }

        // The listener is replaced on every bind and captures this bind's position and item.
        holder.itemView.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            onItemClickListener?.onItemClick(position, item)
        }

        // Every row except the last shows a divider, so the list ends without a trailing line.
        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(position: Int, item: ExchangeLineBean)
    }
}
