/*
 * Binds a list of withdrawal records to RecyclerView rows, each showing the total debited, fee,
 * received amount, chain label, destination, transaction hash, status and timestamps. setData
 * replaces the list and triggers a full redraw, and getItemCount and onBindViewHolder both read
 * that same list. Every bound row starts collapsed. Tapping the row toggles its detail section and
 * arrow icon, and tapping the hash copies it to the clipboard. ViewHolder looks up each row's
 * views once, when the row is inflated.
 */
package com.elmevex.royalq.coin.adapter

import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.TransferBean
import io.dcloud.baselib.showToast
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The context is used to inflate rows, resolve strings and colors, and reach the clipboard
 * service.
 */
class WithdrawDetailAdapter(val mContext: Context) : RecyclerView.Adapter<WithdrawDetailAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Stays null until setData is called, and getItemCount reports zero while it is null.
     */
    private var list: List<TransferBean>? = null
    /**
     * Built without an explicit locale, so it uses the device default; one instance formats the
     * creation and update times for every row.
     */
    private val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Passing null empties the list, and notifyDataSetChanged rebinds every visible row.
     */
    fun setData(list: List<TransferBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var view = mInflater.inflate(R.layout.item_coin_out, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var bean = list!![position]
        // A missing or empty amount or fee counts as "0" so BigDecimal always gets a number.
        // Example: amount "-10" and fee "1.5" give abs 10 plus abs 1.5 = 11.5, shown as "-11.5
        // USDT" in both amount views.
        var amount = if (bean.amount.isNullOrEmpty()) "0" else bean.amount
        var fee = if (bean.fee.isNullOrEmpty()) "0" else bean.fee
        val total = BigDecimal(amount).abs().add(BigDecimal(fee).abs()).toPlainString()
        holder.tv_amount.text = "-" + total + " USDT"
        holder.tv_amount1.text = "-" + total + " USDT"
        // After upper-casing, ETH is shown as ERC20 and TRON as TRC20; any other chain is shown
        // upper-cased as it is, so "bsc" becomes "BSC".
        holder.tv_chain.text =
            if (bean.chain!!.uppercase(Locale.getDefault()) == "ETH") "ERC20" else if (bean.chain!!.uppercase(Locale.getDefault()) == "TRON") "TRC20" else bean.chain!!.uppercase(Locale.getDefault())
        // The recipient row appears only when the record has a non-empty recipient.
        if (bean.to.isNullOrEmpty()) {
            holder.ll_account.visibility = View.GONE
        } else {
            holder.ll_account.visibility = View.VISIBLE
            holder.tv_account.text = bean.to
        }
        holder.tv_address.text = bean.toAddress
        // Only the row's visibility depends on the hash; the text is set either way, so a recycled
        // row never keeps an earlier hash.
        if (bean.txHash.isNullOrEmpty()) {
            holder.ll_txid.visibility = View.GONE
        } else {
            holder.ll_txid.visibility = View.VISIBLE
        }
        holder.tv_txid.text = bean.txHash
        // The fee and the received amount are shown as separate absolute values, and the received
        // amount leaves out the fee.
        holder.tv_fee.text = BigDecimal(fee).abs().toPlainString() + " USDT"
        holder.tv_arrival_quantity.text = BigDecimal(amount).abs().toPlainString() + " USDT"

        // Only "finish" shows the arrival-time row. "pending" and "waiting" share the amber color,
        // and "reject" and "refuse" both read as failed. An unknown status blanks the text. Every
        // branch sets the color and the visibility because rows are reused.
        when (bean.status) {
            "finish" -> {
                holder.tv_status.text = mContext.getString(R.string.withdraw_success)
                holder.tv_status.setTextColor(ContextCompat.getColor(mContext, R.color.text_2))

                holder.ll_arrive_time.visibility = View.VISIBLE
            }
            "pending" -> {
                holder.tv_status.text = mContext.getString(R.string.under_review)
                holder.tv_status.setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_FFB100
                    )
                )

                holder.ll_arrive_time.visibility = View.GONE
            }
            "waiting" -> {
                holder.tv_status.text = mContext.getString(R.string.withdraw_waiting)
                holder.tv_status.setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_FFB100
                    )
                )

                holder.ll_arrive_time.visibility = View.GONE
            }
            "reject", "refuse" -> {
                holder.tv_status.text = mContext.getString(R.string.withdraw_failed)
                holder.tv_status.setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.color_F0636C
                    )
                )

                holder.ll_arrive_time.visibility = View.GONE
            }
            else -> {
                holder.tv_status.text = ""
                holder.tv_status.setTextColor(
                    ContextCompat.getColor(
                        mContext,
                        R.color.text_2
                    )
                )

                holder.ll_arrive_time.visibility = View.GONE
            }
        }

        // The listener is replaced on each bind and captures this row's bean; it does nothing when
        // the hash is empty.
        holder.tv_txid.setOnClickListener {
            if (!bean.txHash.isNullOrEmpty()) {
                val cmb = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.setText(bean.txHash) //将内容放入粘贴管理器,在别的地方长按选择"粘贴"即可

                mContext.showToast(mContext.getString(R.string.copy_success))
            }
        }

        // The list and detail views show the same creation time.
        holder.tv_time.text = "${sdf.format(bean.createdAt)}"
        holder.tv_order_time.text = "${sdf.format(bean.createdAt)}"
        holder.tv_update_time.text = "${sdf.format(bean.updatedAt)}"

        // Every row except the last shows a divider.
        if (position < list!!.size - 1) {
            holder.divider.visibility = View.VISIBLE
        } else {
            holder.divider.visibility = View.GONE
        }

        // The row is collapsed on every bind, so a reused row does not carry the expanded state of
        // a previous item.
        holder.ll_expand.visibility = View.GONE
        holder.iv_expand.setImageResource(R.drawable.ic_next_right)
        // The current visibility of ll_expand is the only expansion state, and nothing in the
        // adapter stores it, so any rebind, such as a call to setData, collapses the row again.
        holder.itemView.setOnClickListener {
            if (holder.ll_expand.visibility == View.VISIBLE) {
                holder.ll_expand.visibility = View.GONE
                holder.iv_expand.setImageResource(R.drawable.ic_next_right)
            } else {
                holder.ll_expand.visibility = View.VISIBLE
                holder.iv_expand.setImageResource(R.drawable.ic_next_up)
            }
        }
    }

    /**
     * Each view is looked up once per inflated row, and onBindViewHolder then reuses these
     * references.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val tv_time: TextView = itemView.findViewById(R.id.tv_time)
        val iv_expand: ImageView = itemView.findViewById(R.id.iv_expand)
        val tv_amount: TextView = itemView.findViewById(R.id.tv_amount)
        val tv_amount1: TextView = itemView.findViewById(R.id.tv_amount1)
        val tv_order_time: TextView = itemView.findViewById(R.id.tv_order_time)
        val ll_expand: LinearLayout = itemView.findViewById(R.id.ll_expand)
        val tv_update_time: TextView = itemView.findViewById(R.id.tv_update_time)
        val ll_arrive_time: LinearLayout = itemView.findViewById(R.id.ll_arrive_time)
        val tv_chain: TextView = itemView.findViewById(R.id.tv_chain)
        val ll_account: LinearLayout = itemView.findViewById(R.id.ll_account)
        val tv_account: TextView = itemView.findViewById(R.id.tv_account)
        val tv_address: TextView = itemView.findViewById(R.id.tv_address)
        val tv_txid: TextView = itemView.findViewById(R.id.tv_txid)
        val tv_fee: TextView = itemView.findViewById(R.id.tv_fee)
        val tv_arrival_quantity: TextView = itemView.findViewById(R.id.tv_arrival_quantity)
        val tv_status: TextView = itemView.findViewById(R.id.tv_status)
        val ll_txid: LinearLayout = itemView.findViewById(R.id.ll_txid)
        val divider: View = itemView.findViewById(R.id.divider)
    }
}
