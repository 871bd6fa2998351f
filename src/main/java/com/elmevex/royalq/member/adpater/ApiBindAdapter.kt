/*
 * Lists the exchanges given at construction as tappable cards. Each card shows that exchange's
 * logo and name and a bound or unbound look. The bound state is read from ExchangeInfo.instance at
 * bind time, so calling notifyDataSetChanged after an API key changes redraws the cards. A tap
 * hands the exchange key back through OnItemClickListener.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo

/**
 * exchangeList is fixed for the adapter's life. getItemCount reads its size, and there is no
 * method to replace it.
 */
class ApiBindAdapter(val mContext: Context, private val exchangeList: List<String>) :
    RecyclerView.Adapter<ApiBindAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Read when a card is clicked, not when it is bound, so it can be set after the list is shown.
     * While it is null, taps do nothing.
     */
    private var onItemClickListener: OnItemClickListener? = null
    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_api_bind, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return exchangeList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val exchange = exchangeList[position]
        //加载交易所图标及名称
        when (exchange) {
            "kraken" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange_logo).setImageResource(R.drawable.ic_kraken_large_white)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange_name).text = mContext.getString(R.string.kraken)
            }
            "coinbasepro" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange_logo).setImageResource(R.drawable.ic_coinbase_large_white)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange_name).text = mContext.getString(R.string.coinbase)
            }
            "binance" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange_logo).setImageResource(R.drawable.ic_binance_large_white)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange_name).text = mContext.getString(R.string.binance)
            }
            "huobi" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange_logo).setImageResource(R.drawable.ic_huobi_large_white)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange_name).text = mContext.getString(R.string.huobi)
            }
            "indodax" -> {
                holder.itemView.findViewById<ImageView>(R.id.iv_exchange_logo).setImageResource(R.drawable.ic_indodax_large_white)
                holder.itemView.findViewById<TextView>(R.id.tv_exchange_name).text = mContext.getString(R.string.indodax)
            }
        }
        // A key counts as bound only when getExchangeApi returns a bean whose apiKey is non-empty.
        // A null bean, or a null or empty key, falls to the unbound look.
        val apiBean = ExchangeInfo.instance.getExchangeApi(exchange)
        if (!apiBean?.apiKey.isNullOrEmpty()) {
            //绑定嘚交易所
            holder.itemView.findViewById<ImageView>(R.id.iv_bind_lock).visibility = View.VISIBLE
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_unbind).visibility = View.GONE
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_exchange).setBackgroundResource(R.drawable.bg_exchange_bind)
            holder.itemView.findViewById<TextView>(R.id.tv_exchange_name).setTextColor(ContextCompat.getColor(mContext, R.color.color_333333))
        } else {
            //未绑定的交易所
            holder.itemView.findViewById<ImageView>(R.id.iv_bind_lock).visibility = View.GONE
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_unbind).visibility = View.VISIBLE
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_exchange).background = null
            holder.itemView.findViewById<TextView>(R.id.tv_exchange_name).setTextColor(ContextCompat.getColor(mContext, R.color.color_white))
        }
        // The lambda captures this row's exchange key, so the listener receives the key string
        // rather than a position.
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(exchange)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface OnItemClickListener {
        fun onItemClick(exchange: String)
    }
}
