/*
 * Shows rank entries in an AdapterView, giving each row a medal image chosen by its position. Each
 * row also gets the name, one figure formatted by the type string, and a click target chosen by
 * the type. The figures follow the same type rules as ProfitRankAdapter but carry no label text.
 * Views are reused through convertView, and their looked-up children are kept in a ViewHolder
 * stored as the view's tag.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elmevex.royalq.R
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.circle.CircleJoinActivity
import com.elmevex.royalq.circle.StrategyHomeActivity
import com.elmevex.royalq.module.CircleRankBean
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils

import java.math.BigDecimal
import java.math.RoundingMode

class RankTopAdapter(val mContext: Context) : BaseAdapter() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<CircleRankBean>? = null
    private var type = "1"

    fun setData(type: String, list: List<CircleRankBean>?) {
        this.type = type
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Throws if called before setData has supplied a list. getCount returns 0 in that case, so the
     * AdapterView has no position to ask for.
     */
    override fun getItem(position: Int): Any {
        return list!![position]
    }

    /**
     * Positions double as ids, so an id names a slot, not an entry, and changes meaning after
     * setData.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list?.size ?: 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        val holder: ViewHolder
        // Inflating and finding the children runs only for a fresh row. A recycled convertView
        // brings its ViewHolder back through tag, so the findViewById calls run once per view.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.item_rank_top, parent, false)
            holder = ViewHolder()
            holder.ll_root = view.findViewById(R.id.ll_root)
            holder.iv_no = view.findViewById(R.id.iv_no)
            holder.civ_head = view.findViewById(R.id.civ_head)
            holder.tv_name = view.findViewById(R.id.tv_name)
            holder.tv_data = view.findViewById(R.id.tv_data)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }
        val data = list!![position]
        // Positions 0 and 1 get the first two medals. Position 2 and every later position all get
        // the third.
        when (position) {
            0 -> {
                holder.iv_no?.setBackgroundResource(R.drawable.ic_no1)
            }
            1 -> {
                holder.iv_no?.setBackgroundResource(R.drawable.ic_no2)
            }
            else -> {
                holder.iv_no?.setBackgroundResource(R.drawable.ic_no3)
            }
        }
        holder.tv_name?.text = data.name
        when (type) {
            "2" -> {
                // Types "2" and "3" show only the count, formatted to zero decimals with
                // RoundingMode.DOWN and placed into the people_num string.
                holder.tv_data?.text = String.format(mContext.getString(R.string.people_num), OtherUtils.numberFormatLocal(data.data, 0, RoundingMode.DOWN))
                if (!data.pictures.isNullOrEmpty()) {
                    AppUtil.loadCornerImage(mContext, "https://api.app.example/sso/image/" + data.pictures!![0], SizeUtils.dp2px(5f), holder.civ_head)
                } else {
                    AppUtil.loadCornerImage(mContext, R.drawable.ic_default_head, SizeUtils.dp2px(5f), holder.civ_head)
                }
            }
            "3" -> {
                holder.tv_data?.text = String.format(mContext.getString(R.string.people_num), OtherUtils.numberFormatLocal(data.data, 0, RoundingMode.DOWN))
                AppUtil.loadHeadImage(mContext, data.userId, holder.civ_head)
            }
            "4" -> {
                // Scaled by 100 before formatting, so a fraction like 0.5 becomes 50.0 and is then
                // formatted to two decimals and followed by %.
                holder.tv_data?.text = OtherUtils.numberFormatLocal(BigDecimal(data.data).multiply(BigDecimal("100")).toPlainString(), 2, RoundingMode.DOWN) + "%"
                AppUtil.loadHeadImage(mContext, data.userId, holder.civ_head)
            }
            else -> {
                holder.tv_data?.text = OtherUtils.numberFormatLocal(data.data, 0, RoundingMode.DOWN) + " USDT"
                AppUtil.loadHeadImage(mContext, data.userId, holder.civ_head)
            }
        }
        // The listener goes on ll_root rather than the returned view. It is replaced on every
        // getView, so a reused view never keeps another entry's target. Types other than "2" and
        // "3" ignore the click.
        holder.ll_root?.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            if (type == "3") {
                StrategyHomeActivity.start(mContext, data.userId, data.name)
            } else if (type == "2") {
                if (data.status == "join") {
                    CircleHomeActivity.start(mContext, data.gid)
                } else {
                    CircleJoinActivity.start(mContext, data.gid)
                }
            }
        }
        return view
    }

    /**
     * Holds one row's child views. The fields stay null until the first inflate fills them, which
     * is why every use goes through a safe call.
     */
    inner class ViewHolder {
        var iv_no: ImageView? = null
        var civ_head: CircleImageView? = null
        var ll_root: LinearLayout? = null
        var tv_name: TextView? = null
        var tv_data: TextView? = null
    }

}
