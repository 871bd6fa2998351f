/*
 * Lists circles as rows, each showing a rounded icon, name, article count and member count, and
 * tapping a row opens that circle's home screen. setData replaces the list and redraws all rows.
 * Counts above 1000 are shortened to a thousands figure with a "K" suffix, and the top row hides
 * its divider.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils

import java.math.BigDecimal
import java.math.RoundingMode

class ManageCircleAdapter(val mContext: Context) :
    RecyclerView.Adapter<ManageCircleAdapter.ViewHolder>() {

    private var list: List<GroupBean>? = null


    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    fun setData(list: List<GroupBean>?) {
        this.list = list
        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_manage_circle, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = if (list == null) 0 else list!!.size!!

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.name
        // With no pictures, the default head drawable is used; otherwise only the first picture
        // name is appended to the image URL, and both paths use a 5dp corner radius.
        if (bean.pictures.isNullOrEmpty()) {
            AppUtil.loadCornerImage(
                mContext,
                R.drawable.ic_default_head,
                SizeUtils.dp2px(5f),
                holder.itemView.findViewById(R.id.iv_icon)
            )
        } else {
            AppUtil.loadCornerImage(
                mContext,
                "https://api.circle.example/sso/image/${bean.pictures!![0]}",
                SizeUtils.dp2px(5f),
                holder.itemView.findViewById(R.id.iv_icon)
            )
        }

        // Null or empty counts fall back to "0". Both counts must then be whole-number strings,
        // because toLong and BigDecimal parse them below.
        val articleNum = if (bean.articleNum.isNullOrEmpty()) "0" else bean.articleNum!!
        val memberNum = if (bean.memberNum.isNullOrEmpty()) "0" else bean.memberNum!!
        var article_str = articleNum
        var member_str = memberNum
        // Only values strictly above 1000 are shortened, so 1000 itself shows as "1000". For 1250:
        // 1250 / 1000 at scale 2, rounded DOWN, is 1.25, giving "1.25K"; 2000 gives 2.00, which
        // stripTrailingZeros turns into "2K".
        if (articleNum.toLong() > 1000) {
            article_str = OtherUtils.numberFormatLocal(
                BigDecimal(articleNum).divide(
                    BigDecimal("1000"),
                    2,
                    RoundingMode.DOWN
                ).stripTrailingZeros().toPlainString()
            ) + "K"
        }
        // Same shortening as the article count, e.g. 1999 gives 1.99 and "1.99K", since DOWN drops
        // the third decimal.
        if (memberNum.toLong() > 1000) {
            member_str = OtherUtils.numberFormatLocal(
                BigDecimal(memberNum).divide(
                    BigDecimal("1000"),
                    2,
                    RoundingMode.DOWN
                ).stripTrailingZeros().toPlainString()
            ) + "K"

        }
        holder.itemView.findViewById<TextView>(R.id.tv_article_num).text =
            mContext.getString(R.string.article) + " " + article_str
        holder.itemView.findViewById<TextView>(R.id.tv_people_num).text =
            mContext.getString(R.string.member) + " " + member_str

        holder.itemView.setOnClickListener {
            CircleHomeActivity.start(mContext, bean.id)
        }
        // Both branches are needed because recycled rows would otherwise keep the divider state
        // from their previous position.
        if (position == 0) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
