/*
 * Shows a trading pair's price alerts in a RecyclerView, with one of two row layouts chosen per
 * item from its config type. Percent rows show an upper and lower bound, worked out from a base
 * price and a fractional difference. Price rows show one target price with a rising or falling
 * icon. Taps on the status toggle and the delete icon go to an optional listener set with
 * setOnItemListener; the adapter never edits the list itself.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.PriceSubscribeBean

import io.dcloud.baselib.util.OtherUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * When both baseAsset and quoteAsset are non-empty, they replace each item's own symbol in the row
 * header; priceDigits sets how many decimals every shown price keeps.
 */
class NoticeReminderAdapter(
    val mContext: Context,
    val baseAsset: String,
    val quoteAsset: String,
    val priceDigits: Int,
    val list: List<PriceSubscribeBean>
) :
    RecyclerView.Adapter<NoticeReminderAdapter.ViewHolder>() {

    private var onItemListener: OnItemListener? = null
    private val mInflater: LayoutInflater?

    fun setOnItemListener(listener: OnItemListener) {
        this.onItemListener = listener
    }

    /**
     * Callbacks for user actions; the receiver is expected to update the data and refresh the
     * adapter.
     */
    interface OnItemListener {
        fun onItemDelete(position: Int, item: PriceSubscribeBean)
        fun onItemStatusChange(item: PriceSubscribeBean, status: String)
    }

    override fun getItemViewType(position: Int): Int {
        // Only the exact string diffPercent selects the percent layout; any other type falls back
        // to the price layout.
        return if (list[position].config.type == "diffPercent") TYPE_PERCENT else TYPE_PRICE
    }

    /**
     * mInflater is assigned in init, so the non-null assertions hold once construction finishes.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var holder: ViewHolder? = null
        if (viewType == TYPE_PERCENT) {
            val view = mInflater!!.inflate(R.layout.item_notice_reminder_percent, parent, false)
            holder = PercentViewHolder(view)
        } else {
            val view = mInflater!!.inflate(R.layout.item_notice_reminder_price, parent, false)
            holder = PriceViewHolder(view)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]

        // The header shows an uppercased pair such as BTC/USDT, or the item's symbol when either
        // asset is empty.
        if (baseAsset.length > 0 && quoteAsset.length > 0) {
            holder.tv_symbol.text =
                baseAsset.uppercase(Locale.getDefault()) + '/' + quoteAsset.uppercase(Locale.getDefault())
        } else {
            holder.tv_symbol.text = bean.symbol
        }

        if (holder is PercentViewHolder) {
            // priceDiff is treated as a fraction of price: price 100 and priceDiff 0.05 give 105
            // and 95. Both values are then truncated toward zero to priceDigits decimals.
            val bigPrice = BigDecimal(bean.config.price)
            val bigPriceDiff = bigPrice.multiply(BigDecimal(bean.config.priceDiff))
            val bigPriceRich = bigPrice.add(bigPriceDiff)
            val bigPriceDown = bigPrice.multiply(BigDecimal(bean.config.priceDiff))
            val bigPriceLess = bigPrice.subtract(bigPriceDown)

            holder.tv_rich.text = (OtherUtils.numberFormatLocal(
                bigPriceRich.toPlainString(),
                priceDigits,
                RoundingMode.DOWN
            ))

            holder.tv_down.text = (OtherUtils.numberFormatLocal(
                bigPriceLess.toPlainString(),
                priceDigits,
                RoundingMode.DOWN
            ))

        } else if (holder is PriceViewHolder) {
            // The sign of priceDiff chooses only the icon. Both branches add the diff, so price 50
            // with diff -2 shows 48 with the falling icon.
            if (bean.config.priceDiff.toDouble() > 0) {
                holder.iv_rich_icon.setImageResource(R.drawable.ic_rose_to)
                var price = BigDecimal(bean.config.price).add(BigDecimal(bean.config.priceDiff))
                holder.tv_reminder.text =
                    OtherUtils.numberFormatLocal(price.toPlainString(), priceDigits)
            } else {
                holder.iv_rich_icon.setImageResource(R.drawable.ic_down_to)
                val price = BigDecimal(bean.config.price).add(BigDecimal(bean.config.priceDiff))
                holder.tv_reminder.text =
                    OtherUtils.numberFormatLocal(price.toPlainString(), priceDigits)
            }
        }

        // Taps that OtherUtils.isFastClick rejects are ignored. A tap flips the icon at once and
        // then reports the new open or close status.
        holder.iv_status.setSelected(bean.status == "open")
        holder.iv_status.setOnClickListener(View.OnClickListener {
            if (OtherUtils.isFastClick()) {
                return@OnClickListener
            }
            holder.iv_status.setSelected(!holder.iv_status.isSelected)
            val status = if (holder.iv_status.isSelected) "open" else "close"
            onItemListener?.onItemStatusChange(bean, status)
        })

        holder.ic_delete.setOnClickListener(View.OnClickListener {
            if (OtherUtils.isFastClick()) {
                return@OnClickListener
            }
            // Reports the position captured when this row was last bound.
            onItemListener?.onItemDelete(position, bean)
        })
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Holds the views shared by both layouts; each findViewById runs on first access and its
     * result is then cached.
     */
    open inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tv_symbol: TextView by lazy { itemView.findViewById(R.id.tv_symbol) }
        val iv_status: ImageView by lazy { itemView.findViewById(R.id.iv_status) }
        val ic_delete: ImageView by lazy { itemView.findViewById(R.id.ic_delete) }
    }

    inner class PriceViewHolder(itemView: View) : ViewHolder(itemView) {
        val iv_rich_icon: ImageView by lazy { itemView.findViewById(R.id.iv_rich_icon) }
        val tv_reminder: TextView by lazy { itemView.findViewById(R.id.tv_reminder) }
    }

    inner class PercentViewHolder(itemView: View) : ViewHolder(itemView) {
        val tv_rich: TextView by lazy { itemView.findViewById(R.id.tv_rich) }
        val tv_down: TextView by lazy { itemView.findViewById(R.id.tv_down) }
    }

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    companion object {
        const val TYPE_PRICE = 0
        const val TYPE_PERCENT = 1
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }
}
