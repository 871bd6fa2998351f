/*
 * Shows rank entries in a RecyclerView, numbering each row from 4. Each row gets a name, an image
 * and one labelled figure, and the label, number format and click target all depend on the type
 * string. setData replaces the type and the list in one call and then redraws every row. Each bind
 * looks up its views by id and loads the image through AppUtil.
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
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.circle.CircleJoinActivity
import com.elmevex.royalq.circle.StrategyHomeActivity
import com.elmevex.royalq.module.CircleRankBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils

import java.math.BigDecimal
import java.math.RoundingMode

class ProfitRankAdapter(val mContext: Context) :
    RecyclerView.Adapter<ProfitRankAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Null until setData is called. getItemCount then reports 0, so onBindViewHolder never reaches
     * the list!! below while the list is null.
     */
    private var list: List<CircleRankBean>? = null
    /**
     * Picks the row format. "2", "3" and "4" have their own branches. Any other value, including
     * the default "1", shows a whole-number USDT total.
     */
    private var type = "1"

    fun setData(type: String, list: List<CircleRankBean>?) {
        this.type = type
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_profit_rank, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = list!![position]
        // Ranks below the top three start at 4
        holder.itemView.findViewById<TextView>(R.id.tv_rank).text = (position + 4).toString()
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = data.name
        when (type) {
            "2" -> {
                // Type "2" rows show the first entry of pictures with 5dp corners. They fall back
                // to the default head drawable when pictures is null or empty.
                if (!data.pictures.isNullOrEmpty()) {
                    AppUtil.loadCornerImage(mContext, "https://api.app.example/sso/image/" + data.pictures!![0], SizeUtils.dp2px(5f), holder.itemView.findViewById<ImageView>(R.id.civ_head))
                } else {
                    AppUtil.loadCornerImage(mContext, R.drawable.ic_default_head, SizeUtils.dp2px(5f), holder.itemView.findViewById<ImageView>(R.id.civ_head))
                }
                holder.itemView.findViewById<TextView>(R.id.tv_data).text = mContext.getString(R.string.join_people_num) + "：" + String.format(mContext.getString(R.string.people_num), OtherUtils.numberFormatLocal(data.data, 0, RoundingMode.DOWN))
            }

            "3" -> {
                AppUtil.loadHeadImage(mContext, data.userId, holder.itemView.findViewById<ImageView>(R.id.civ_head))
                holder.itemView.findViewById<TextView>(R.id.tv_data).text = mContext.getString(R.string.sync_people_num) + "：" + String.format(mContext.getString(R.string.people_num), OtherUtils.numberFormatLocal(data.data, 0, RoundingMode.DOWN))
            }

            "4" -> {
                AppUtil.loadHeadImage(mContext, data.userId, holder.itemView.findViewById<ImageView>(R.id.civ_head))
                // The stored fraction is scaled by 100 and then formatted to two decimals with
                // RoundingMode.DOWN. For example, 0.12345 becomes 12.34500 before formatting. A
                // value the BigDecimal constructor cannot parse throws during binding.
                holder.itemView.findViewById<TextView>(R.id.tv_data).text = mContext.getString(R.string.income_rate_total) + "：" + OtherUtils.numberFormatLocal(BigDecimal(data.data).multiply(BigDecimal("100")).toPlainString(), 2, RoundingMode.DOWN) + "%"
            }

            else -> {
                AppUtil.loadHeadImage(mContext, data.userId, holder.itemView.findViewById<ImageView>(R.id.civ_head))
                holder.itemView.findViewById<TextView>(R.id.tv_data).text = mContext.getString(R.string.income_total) + "：" + OtherUtils.numberFormatLocal(data.data, 0, RoundingMode.DOWN) + " USDT"
            }
        }
        // The listener reads type when the click happens, not when the row is bound. Types other
        // than "2" and "3" do nothing on click. Repeats that OtherUtils.isFastClick flags are
        // dropped.
        holder.itemView.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (type == "3") {
                StrategyHomeActivity.start(mContext, data.userId, data.name)
            } else if (type == "2") {
                // Only a status of exactly "join" opens the circle home. Any other status,
                // including null, opens the join page for the same gid.
                if (data.status == "join") {
                    CircleHomeActivity.start(mContext, data.gid)
                } else {
                    CircleJoinActivity.start(mContext, data.gid)
                }
            }
        }
        // Only the last row keeps its divider visible, and every earlier row hides it. Both
        // branches set visibility, so a recycled view never keeps the previous row's setting.
        if (position < (list?.size ?: 0) - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
