/*
 * Shows QuoteOptionBean entries as rows with the quote asset's name, its icon, and the firstAmount
 * followed by the asset; for example, firstAmount 50 with quote X shows "50 X". setData stores the
 * caller's list itself and redraws every row. Later changes to that list appear only after another
 * notify.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.QuoteOptionBean
import com.elmevex.royalq.util.AppUtil

import java.util.ArrayList

class FirstAmountAdapter(val mContext: Context) : RecyclerView.Adapter<FirstAmountAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Null before setData; getItemCount then reports 0, so onBindViewHolder's !! is not reached.
     */
    private var list: MutableList<QuoteOptionBean>? = null
    fun setData(list: MutableList<QuoteOptionBean>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_first_amount, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_quote_asset).text = bean.quote
        holder.itemView.findViewById<TextView>(R.id.tv_first_amount).text = "${bean.firstAmount} ${bean.quote}"
        val iconId = AppUtil.getQuoteIconResId(bean.quote)
        // Assets with no known icon get their image cleared, so a recycled row does not keep the
        // previous asset's icon.
        if (iconId != null) {
            holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageResource(iconId)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageDrawable(null)
        }
        // Only the last row has no divider.
        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
