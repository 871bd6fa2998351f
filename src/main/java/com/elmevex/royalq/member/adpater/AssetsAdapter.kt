/*
 * Shows a list of asset transfer records, one row per TransferBean, each with a localized title, a
 * signed total and a timestamp. A caller hands over the whole list through setData, which replaces
 * it and redraws every row; nothing is appended or diffed. Binding turns the record type into a
 * label, adds amount and fee as decimals to pick the shown value and its color, and formats the
 * update time with one shared date formatter.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.TransferBean

import io.dcloud.baselib.util.OtherUtils

import java.math.BigDecimal
import java.text.SimpleDateFormat

class AssetsAdapter(val mContext: Context) : RecyclerView.Adapter<AssetsAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(mContext)
    /**
     * Null until setData is first called; getItemCount then reports 0, so onBindViewHolder is not
     * reached while this is null and its !! holds.
     */
    private var list: List<TransferBean>? = null

    /**
     * Created once per adapter and reused for every row, with the device's default locale and time
     * zone.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    fun setData(list: List<TransferBean>?) {
        this.list = list
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_asset, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The type is lowercased before matching, so "W" and "w" both get the withdrawal label; a
        // type not listed is shown as it stands, and a null type throws at the !! below.
        val bean = list!![position]

        //title
        val title = when (bean.type!!.toLowerCase()) {
            "pj" -> mContext.getString(R.string.pj)
            "invite" -> mContext.getString(R.string.invite)
            "activity_reward" -> mContext.getString(R.string.activity_reward)
            "team" -> mContext.getString(R.string.team)
            "activate" -> mContext.getString(R.string.activation_annual_fee)
            "gas" -> mContext.getString(R.string.gas)
            "recruit" -> mContext.getString(R.string.recruit)
            "global" -> mContext.getString(R.string.global)
            "instructor" -> mContext.getString(R.string.instructor_reward)
            "activate_global" -> mContext.getString(R.string.activate_global)
            "team_invite" -> mContext.getString(R.string.team_invite_reward)
            "invite_pj" -> mContext.getString(R.string.invite_pj)
            "abnormal_return" -> mContext.getString(R.string.abnormal_refund)
            "abnormal" -> mContext.getString(R.string.abnormal_deduction)
            "admin" -> mContext.getString(R.string.admin)
            "admind" -> mContext.getString(R.string.admin_recharge)
            "sync_fan" -> mContext.getString(R.string.sync_fan)
            "sync_star" -> mContext.getString(R.string.sync_fan)
            "w" -> mContext.getString(R.string.coin_out)
            "d" -> mContext.getString(R.string.coin_in)
            "w_refuse" -> mContext.getString(R.string.withdraw_failed)
            "profit_rank" -> mContext.getString(R.string.activity_reward) + "（" + mContext.getString(R.string.personal_income_list) + "）"
            "sync_rank" -> mContext.getString(R.string.activity_reward) + "（" + mContext.getString(R.string.circle_leader_income_list) + "）"
            "sendsms" -> mContext.getString(R.string.sms_verification)
            else -> "" + bean.type
        }
        holder.itemView.findViewById<TextView>(R.id.tv_title).text = title
        // amount plus fee, empty values count as zero
        val fee = if (bean.amount.isNullOrEmpty()) "0" else bean.amount
        // Despite the names, fee holds bean.amount and assets holds bean.fee; BigDecimal throws
        // NumberFormatException if either is non-numeric text.
        val assets = if (bean.fee.isNullOrEmpty()) "0" else bean.fee
        // Decimal addition keeps exact digits, and toPlainString avoids exponent form: amount
        // "-1.5" with fee "0.2" gives "-1.3", and "0.00000001" stays as written instead of 1E-8.
        val balance = BigDecimal(fee).add(BigDecimal(assets)).toPlainString()
        // OtherUtils limits the shown value to at most 8 places, then the upper-cased asset
        // follows; a null asset prints as "null".
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_balance).text = "${OtherUtils.numberFormatLocalMax(balance, 8)} ${bean.asset?.toUpperCase()}"
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_balance).setTextColor(
            if (balance.toDouble() > 0) {
                ContextCompat.getColor(mContext, R.color.color_19A45F)
            } else if (balance.toDouble() < 0) {
                ContextCompat.getColor(mContext, R.color.color_FF5B3D)
            } else ContextCompat.getColor(mContext, R.color.text_2)
        )
        //date
        val date = sdf.format(bean.updatedAt)
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = date
    }

    /**
     * Holds no cached views; every bind looks its text views up again by id.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
