/*
 * Shows a list of TradeSetBean strategy settings in a RecyclerView and passes taps on each row to
 * one OnItemClickListener. The caller hands over a list through setData, which redraws every row.
 * onBindViewHolder then turns each bean into a risk label, a one-shot or loop badge, a first
 * amount, a cover count, a profit rate and an optional remark. Edit, delete and row taps each go
 * through OtherUtils.isFastClick before reaching the listener. Taps made while no listener is set
 * are dropped.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.TradeSetBean
import io.dcloud.baselib.util.OtherUtils
import java.math.RoundingMode

class StrategySetAdapter(
    val mContext: Context,
) : RecyclerView.Adapter<StrategySetAdapter.ViewHolder>() {
    /**
     * Built once in init from mContext; onCreateViewHolder relies on it being non-null.
     */
    private var mInflater: LayoutInflater? = null
    /**
     * Null until setData is called. getItemCount reports 0 rows for null, so onBindViewHolder
     * reads it only once a list is present.
     */
    private var list: List<TradeSetBean>? = null
    private var onItemClickListener: OnItemClickListener? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Replaces the whole list and redraws all rows; passing null empties the view.
     */
    fun setData(list: List<TradeSetBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater!!.inflate(R.layout.item_strategy_set, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        // Only "lowRisk" and "highRisk" get their own labels. Any other type, null included, shows
        // the robust label.
        holder.itemView.findViewById<TextView>(R.id.tv_risk_type).text =
            when (bean.type) {
                "lowRisk" -> mContext.getString(R.string.conservative)
                "highRisk" -> mContext.getString(R.string.radical)
                else -> mContext.getString(R.string.robust)
            }
        // A loop value of 1 gets the one-shot text, color and background, and every other value
        // gets the loop style. Both branches set all three because row views are reused.
        if (bean.loop == 1) {
            holder.itemView.findViewById<TextView>(R.id.tv_loop)
                .text = mContext.getString(R.string.strategy_one)
            holder.itemView.findViewById<TextView>(R.id.tv_loop)
                .setTextColor(ContextCompat.getColor(mContext, R.color.color_FFB100))
            holder.itemView.findViewById<TextView>(R.id.tv_loop)
                .setBackgroundResource(R.drawable.bg_corner_2_26ffb100_shape)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_loop)
                .text = mContext.getString(R.string.strategy_loop)
            holder.itemView.findViewById<TextView>(R.id.tv_loop)
                .setTextColor(ContextCompat.getColor(mContext, R.color.color_336FEB))
            holder.itemView.findViewById<TextView>(R.id.tv_loop)
                .setBackgroundResource(R.drawable.bg_corner_2_19336feb_shape)
        }
        // A missing or empty amount shows as "0". Others are parsed as BigDecimal and written
        // without an exponent, so "1E+2" becomes "100". Non-numeric text throws here.
        val firstAmount = bean.firstAmount.let {
            if (it.isNullOrEmpty()) "0" else it.toBigDecimal().toPlainString()
        }
        // When ext.openDouble is "1", the amount is halved, cut to 8 decimals toward zero and
        // stripped of trailing zeros. For example, "15" gives "7.5" and "0.00000003" gives
        // "0.00000001".
        holder.itemView.findViewById<TextView>(R.id.tv_first_amount).text =
            if (bean.ext?.openDouble == "1") {
                firstAmount.toBigDecimal().divide(
                    "2".toBigDecimal(), 8, RoundingMode.DOWN
                ).stripTrailingZeros().toPlainString()
            } else {
                firstAmount
            }
        holder.itemView.findViewById<TextView>(R.id.tv_cover_number).text =
            "${bean.cover?.size ?: 0}"
        holder.itemView.findViewById<TextView>(R.id.tv_profit_rate).text =
            OtherUtils.percentNumberFormatLocal(bean.takeProfitRate)
        // The remark view is hidden again for an empty remark, since a reused row may still show
        // an earlier one.
        if (!bean.remark.isNullOrEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.tv_mark).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_mark).text = bean.remark
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_mark).visibility = View.GONE
        }
        // Listeners are set anew on each bind so they capture this row's bean and position. Each
        // returns early when OtherUtils.isFastClick() reports true.
        holder.itemView.findViewById<ImageView>(R.id.iv_delete).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            onItemClickListener?.onItemDelete(position, bean)
        }
        holder.itemView.findViewById<ImageView>(R.id.iv_edit).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            onItemClickListener?.onItemEdit(bean)
        }
        holder.itemView.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            onItemClickListener?.onItemClick(bean)
        }
    }

    interface OnItemClickListener {
        fun onItemEdit(bean: TradeSetBean)
        fun onItemDelete(position: Int, bean: TradeSetBean)
        fun onItemClick(bean: TradeSetBean)
    }

}
