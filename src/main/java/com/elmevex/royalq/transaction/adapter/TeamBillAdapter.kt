/*
 * Shows a list of team transfer records in a RecyclerView, one item_team_bill row per
 * TransferBean. setData swaps in the list and triggers a full refresh. getItemCount sizes the list
 * from it, and onBindViewHolder fills each row's title, type badge, signed amount and timestamp.
 * The adapter keeps the current list and one date formatter that every bind shares.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.TransferBean
import io.dcloud.baselib.util.OtherUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Needs a Context both to inflate rows and to resolve the strings, colors and drawables used while
 * binding.
 */
class TeamBillAdapter(val mContext: Context) : RecyclerView.Adapter<TeamBillAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Stays null until setData is called; a null list is treated as empty rather than as an error.
     */
    private var list: List<TransferBean>? = null
    /**
     * Built once and reused for every row. It formats in the device's default locale and time
     * zone.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Replaces the list reference and redraws every row, with no per-item diff. Passing null
     * clears the list.
     */
    fun setData(list: List<TransferBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        val view: View = mInflater.inflate(R.layout.item_team_bill, parent, false)
        return ViewHolder(view)
    }


    override fun getItemCount(): Int {
        // Returning 0 for a null list means onBindViewHolder is not called before setData supplies
        // data.
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // RecyclerView only asks for positions below getItemCount, so the index stays in range for
        // the current list.
        val bean = list!![position]
        // Both branches set the visibility because rows are recycled: a row that hid its title for
        // an empty name must show it again for the next bean. GONE also removes the space the
        // title takes.
        if (bean.fromUserName.isNullOrEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_title).text = bean.fromUserName
        }

        // The type is lowercased first, so "TEAM" and "team" reach the same branch. Every branch
        // sets the text, text color and background together, so a recycled row never keeps the
        // previous row's badge style.
        when (bean.type!!.lowercase(Locale.getDefault())) {
            "team" -> {
                holder.itemView.findViewById<TextView>(R.id.tv_type).text =
                    mContext.getString(R.string.team)
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.color_675BC4))
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_3_675bc4_shape)
            }

            "activate_global" -> {
                holder.itemView.findViewById<TextView>(R.id.tv_type).text =
                    mContext.getString(R.string.activate_global)
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_3_f0636c_shape)
            }

            "global" -> {
                holder.itemView.findViewById<TextView>(R.id.tv_type).text =
                    mContext.getString(R.string.global)
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.color_F0636C))
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_3_f0636c_shape)
            }

            /*pj*/
            "pj" -> {
                holder.itemView.findViewById<TextView>(R.id.tv_type).text =
                    mContext.getString(R.string.pj)
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.color_FFA600))
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_3_ffa600_shape)
            }

            /*邀请PJ*/
            "invite_pj" -> {
                holder.itemView.findViewById<TextView>(R.id.tv_type).text =
                    mContext.getString(R.string.invite_pj)
                holder.itemView.findViewById<TextView>(R.id.tv_type).setTextColor(
                    ContextCompat.getColor(mContext, R.color.color_FFA600),
                )
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_3_ffa600_shape)
            }

            /*邀请*/
            "invite" -> {
                holder.itemView.findViewById<TextView>(R.id.tv_type).text =
                    mContext.getString(R.string.invite)
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.color_0051BE))
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_3_0051be_shape)
            }

            /*邀请奖励*/
            "team_invite" -> {
                holder.itemView.findViewById<TextView>(R.id.tv_type).text =
                    mContext.getString(R.string.team_invite_reward)
                holder.itemView.findViewById<TextView>(R.id.tv_type).setTextColor(
                    ContextCompat.getColor(mContext, R.color.color_675BC4),
                )
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setBackgroundResource(R.drawable.bg_stroke_corner_3_675bc4_shape)
            }

            else -> {
                // Unrecognised types show their raw value in its original case, with a neutral
                // color. Setting background resource 0 removes any stroke left from a previous
                // binding.
                holder.itemView.findViewById<TextView>(R.id.tv_type).text = bean.type
                holder.itemView.findViewById<TextView>(R.id.tv_type)
                    .setTextColor(ContextCompat.getColor(mContext, R.color.color_333333))
                holder.itemView.findViewById<TextView>(R.id.tv_type).setBackgroundResource(0)
            }
        }

        // A null or empty amount becomes "0", so the formatter and the sign check below always get
        // a value.
        val balance: String = if (bean.amount.isNullOrEmpty()) "0" else bean.amount!!

        // The amount goes through OtherUtils.numberFormatLocalMax with 8 as its second argument,
        // and the uppercased asset code follows after a space.
        holder.itemView.findViewById<TextView>(R.id.tv_balance).text =
            "${OtherUtils.numberFormatLocalMax(balance, 8)} ${bean.asset?.uppercase(Locale.getDefault())}"
        // The color follows the sign of the parsed amount. For example, "12.5" gives color_19A45F,
        // "-3" gives color_FF5B3D, and "0" (including a missing amount) gives color_333333.
        holder.itemView.findViewById<TextView>(R.id.tv_balance).setTextColor(
            if (balance.toDouble() > 0)
                ContextCompat.getColor(mContext, R.color.color_19A45F)
            else if (balance.toDouble() < 0) ContextCompat.getColor(
                mContext,
                R.color.color_FF5B3D
            )
            else ContextCompat.getColor(mContext, R.color.color_333333)
        )

        // updatedAt is rendered with the shared pattern as year-month-day hour:minute:second.
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(bean.updatedAt)
    }

    /**
     * Caches no view references, so each bind looks up its TextViews again with findViewById.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
