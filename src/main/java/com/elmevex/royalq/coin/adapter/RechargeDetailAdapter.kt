/*
 * Shows incoming USDT transfer records in a RecyclerView, one collapsible row per TransferBean.
 * setData replaces the whole list and redraws it. onBindViewHolder fills each row with the
 * unsigned amount, a network label, the sender's name and address and the time, then adds a tap
 * that expands or collapses the details. The inflater is built once in init from the given
 * context.
 */
package com.elmevex.royalq.coin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.TransferBean

import java.math.BigDecimal
import java.text.SimpleDateFormat

class RechargeDetailAdapter(val mContext: Context) : RecyclerView.Adapter<RechargeDetailAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater
    private var list: List<TransferBean>? = null
    private val sdf= SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Keeps the given reference and rebinds every row; passing null empties the list because
     * getItemCount then returns 0.
     */
    fun setData(list: List<TransferBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflate: View = mInflater.inflate(R.layout.item_coin_in, parent, false)
        return ViewHolder(inflate)
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list cannot be null here: getItemCount returns 0 when it is null, so no position
        // gets bound.
        val bean = list!![position]
        // The sign is dropped and exponent notation avoided, so "-12.50" shows as "12.50" and
        // "1E+3" as "1000".
        val amount = if (bean.amount.isNullOrEmpty()) {
            "0"
        } else {
            BigDecimal(bean.amount).abs().toPlainString()
        }
        holder.tv_amount.text = "$amount USDT"
        holder.tv_amount1.text = "$amount USDT"
        // Matching is case-insensitive: "eth" shows as "ERC20" and "tron" as "TRC20", while any
        // other chain shows upper-cased, so "bsc" shows as "BSC".
        holder.tv_chain.text = if (bean.chain!!.toUpperCase() == "ETH"){
            "ERC20" 
        }else if (bean.chain!!.toUpperCase() == "TRON"){
            "TRC20"
        }else{
            bean.chain!!.toUpperCase()
        }
        
        if (bean.fromUserName.isNullOrEmpty()){
            holder.ll_account.visibility = View.GONE
        }else{
            holder.ll_account.visibility = View.VISIBLE
            holder.tv_account.text = bean.fromUserName 
        }
        
        holder.tv_address.text = bean.fromAddress
        holder.tv_time.text = sdf.format(bean.createdAt)
        holder.tv_order_time.text = sdf.format(bean.createdAt)
        // Only the last row hides its divider; with 3 items, positions 0 and 1 show it.
        if (position < list!!.size - 1){
            holder.divider.visibility = View.VISIBLE
        }else{
            holder.divider.visibility = View.GONE
        }
        
        // Holders are recycled, so each bind starts collapsed; otherwise a reused row would keep
        // another item's expanded state.
        holder.ll_expand.visibility = View.GONE
        holder.iv_expand.setImageResource(R.drawable.ic_next_right)
        // The open or closed state lives only in the views, so scrolling a row away and back
        // collapses it.
        holder.itemView.setOnClickListener {
            if (holder.ll_expand.visibility == View.VISIBLE){
                holder.ll_expand.visibility = View.GONE
                holder.iv_expand.setImageResource(R.drawable.ic_next_right)
            }else{
                holder.ll_expand.visibility = View.VISIBLE
                holder.iv_expand.setImageResource(R.drawable.ic_next_up)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_time: TextView = itemView.findViewById<View>(R.id.tv_time) as TextView
        val iv_expand: ImageView = itemView.findViewById(R.id.iv_expand) as ImageView
        val tv_amount:TextView = itemView.findViewById(R.id.tv_amount) as TextView
        val tv_amount1:TextView = itemView.findViewById(R.id.tv_amount1) as TextView
        val tv_order_time = itemView.findViewById(R.id.tv_order_time) as TextView
        val ll_expand: LinearLayout = itemView.findViewById(R.id.ll_expand) as LinearLayout
        val tv_chain:TextView = itemView.findViewById(R.id.tv_chain) as TextView
        val ll_account:LinearLayout = itemView.findViewById(R.id.ll_account) as LinearLayout
        val tv_account:TextView = itemView.findViewById(R.id.tv_account) as TextView
        val tv_address:TextView = itemView.findViewById(R.id.tv_address) as TextView
        val divider:View = itemView.findViewById(R.id.divider) as View
    }

    init {
        mInflater = LayoutInflater.from(mContext)
    }
}
