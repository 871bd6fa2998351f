/*
 * Renders per-trading-set profit rows with a coin logo, a pair label and the set's total profit.
 * Each bind resolves the pair through the ExchangeInfo singleton and loads the logo with Glide
 * when one is named. It styles the quote asset through HTML so it reads smaller and in a
 * theme-dependent color. As in the other bill adapters, setData supplies the list and triggers a
 * full redraw, and a null list shows no rows.
 */
package com.elmevex.royalq.transaction.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.TradeSetBean

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.OtherUtils

import java.util.Locale

class BillSymbolAdapter(val mContext: Context) :
    RecyclerView.Adapter<BillSymbolAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater
    private var list: List<TradeSetBean>? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: List<TradeSetBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_bill_symbol, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion holds because positions are bound only while getItemCount, which
        // is zero for a null list, is above zero.
        val itemData = list!![position]
        val exchangeSymbol = ExchangeInfo.getInstance()
            .getExchangeSymbol(itemData.exchange, itemData.symbol)
        val symbolBaseAsset: String = ExchangeInfo.getInstance()
            .getSymbolBaseAsset(exchangeSymbol, itemData.symbol)
        val symbolQuoteAsset: String = ExchangeInfo.getInstance()
            .getSymbolQuoteAsset(exchangeSymbol, itemData.symbol)
        // The logo name is appended to a fixed remote image path and loaded asynchronously into
        // the circular view.
        if (!itemData.logo.isNullOrEmpty()) {
            Glide.with(mContext)
                .load("https://api.vendor-one.example/sso/image/${itemData.logo}")
                .into(holder.itemView.findViewById<CircleImageView>(R.id.ic_coin_logo))
        }else{
            // Clearing the pending Glide request first stops a load started for an earlier row
            // from landing on this recycled view after it has been emptied.
            Glide.with(mContext).clear(holder.itemView.findViewById<CircleImageView>(R.id.ic_coin_logo))
            holder.itemView.findViewById<CircleImageView>(R.id.ic_coin_logo).setImageDrawable(null)
        }

        // When both assets are known, the label becomes e.g. "ABC" followed by a smaller "/XYZ".
        // The quote color is white in dark mode and grey otherwise, so it stays readable on either
        // background.
        if (symbolBaseAsset.isNotEmpty() && symbolQuoteAsset.isNotEmpty()) {
            val quoteAssetColor = if (DarkModeUtils.isDarkMode(mContext)) {
                "#FFFFFF"
            } else {
                "#666666"
            }
            // Flag 0 selects the legacy HTML mode, which turns the font and small tags into styled
            // spans.
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).text =
                HtmlCompat.fromHtml(
                    "${
                        symbolBaseAsset.uppercase(
                            Locale.getDefault()
                        )
                    }<font color='$quoteAssetColor'><small>/${
                        symbolQuoteAsset.uppercase(
                            Locale.getDefault()
                        )
                    }</small></font>", 0
                )
        } else {
            // The symbol may be null here, in which case the label is left empty.
            holder.itemView.findViewById<TextView>(R.id.tv_symbol).text = itemData.symbol?.uppercase(
                Locale.getDefault()
            )
        }
        // Unlike the other bill adapters, no currency suffix is appended to the formatted total.
        holder.itemView.findViewById<TextView>(R.id.tv_profit).text =
            OtherUtils.numberFormatLocal(itemData.totalProfit)
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
