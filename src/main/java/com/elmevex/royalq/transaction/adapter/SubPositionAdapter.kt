/*
 * Lists SubPositionBean entries in a RecyclerView, each showing a numbered title, an average
 * price, a traded quantity and their product as an amount. The caller fixes the price and quantity
 * digit counts in the constructor and replaces rows through setData. Every number is formatted by
 * OtherUtils.numberFormatLocal with RoundingMode.DOWN.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.SubPositionBean
import io.dcloud.baselib.util.OtherUtils
import java.math.RoundingMode

class SubPositionAdapter(
    val mContext: Context,
    val priceDigits: Int,
    val quantityDigits: Int,
) : RecyclerView.Adapter<SubPositionAdapter.ViewHolder>() {
    private var mInflater: LayoutInflater? = null
    private var list: List<SubPositionBean>? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setData(list: List<SubPositionBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_sub_position, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        // Row numbers start at 5: position 0 fills the cover_time text with "5", and position 1
        // with "6".
        holder.itemView.findViewById<TextView>(R.id.tv_title).text =
            String.format(mContext.getString(R.string.cover_time), "${position + 5}")
        // A null or empty price or quantity becomes "0" so the multiplication below gets numbers.
        // Any other non-numeric text makes toBigDecimal throw.
        val avgPrice = bean.avgPrice.let { if (it.isNullOrEmpty()) "0" else it }
        holder.itemView.findViewById<TextView>(R.id.tv_avg_price).text =
            OtherUtils.numberFormatLocal(avgPrice, priceDigits, RoundingMode.DOWN)
        val tradeQty = bean.tradeQty.let { if (it.isNullOrEmpty()) "0" else it }
        holder.itemView.findViewById<TextView>(R.id.tv_qty).text =
            OtherUtils.numberFormatLocal(tradeQty, quantityDigits, RoundingMode.DOWN)
        // The amount is computed from the raw strings, not the formatted ones, and is rounded once
        // with priceDigits. For example, "2.5" times "4" gives 10.0 before formatting.
        val amount = avgPrice.toBigDecimal().multiply(tradeQty.toBigDecimal())
        holder.itemView.findViewById<TextView>(R.id.tv_amount).text =
            OtherUtils.numberFormatLocal(amount.toPlainString(), priceDigits, RoundingMode.DOWN)
    }

}
