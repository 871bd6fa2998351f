/*
 * Lists the replies under one comment, each row binding the avatar, name, date, text and like
 * count, with its views found by id on every bind. A like tap flips liked and likeNum on the bean
 * itself, redraws only the like view and then hands the new state to the listener. Taps and long
 * presses on the row only pass ids and text through to the listener. author decides which replies
 * get the author tag, and userId decides when a reply-to prefix is shown.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.CommentBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.OtherUtils

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat

class ChildrenCommentAdapter(val mContext: Context, val author: String?, val userId: String) : RecyclerView.Adapter<ChildrenCommentAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    private var list: List<CommentBean.Children>? = null

    private val sdf = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Optional; without it likes still toggle on screen but nothing outside the adapter hears
     * about any tap.
     */
    private var onItemClickListener: OnItemClickListener? = null

    fun setData(list: List<CommentBean.Children>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_children_comment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        AppUtil.loadHeadImage(mContext, bean.userId, holder.itemView.findViewById(R.id.civ_head))
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.nickname
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(bean.createdAt)
        // A reply aimed at someone other than userId is shown as the reply label, then the
        // target's nickname in grey, then the text; both user strings are HTML-escaped so any tags
        // in them show as plain text instead of markup.
        if (!bean.cNickname.isNullOrEmpty() && bean.cUserId != userId) {
            holder.itemView.findViewById<TextView>(R.id.tv_content).text = Html.fromHtml("${mContext.getString(R.string.reply)} <font color='#898989'>${TextUtils.htmlEncode(bean.cNickname)}</font>：${TextUtils.htmlEncode(bean.content)}")
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_content).text = bean.content
        }
        if (bean.userId == author) {
            holder.itemView.findViewById<TextView>(R.id.tv_author).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_author).visibility = View.GONE
        }
        // Counts above 1000 are divided by 1000, cut down to two decimals and stripped of trailing
        // zeros before the K suffix, so 1234 gives 1.23K and 1500 gives 1.5K; 1000 itself prints
        // as 1000, and zero or less prints nothing.
        val likeNum = if (bean.likeNum > 1000) {
            "${OtherUtils.numberFormatLocal(BigDecimal(bean.likeNum.toString()).divide(BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString())}K"
        } else {
            if (bean.likeNum > 0) {
                bean.likeNum.toString()
            } else {
                ""
            }
        }
        holder.itemView.findViewById<TextView>(R.id.tv_zan).text = likeNum
        holder.itemView.findViewById<TextView>(R.id.tv_zan).isSelected = bean.liked
        holder.itemView.findViewById<TextView>(R.id.tv_zan).setOnClickListener {
            // Taps that OtherUtils.isFastClick flags are dropped before any state changes.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The bean captured here is changed in place, so a later rebind of this row shows the
            // new state without a call to setData.
            if (bean.liked) {
                bean.liked = false
                // Unliking never takes the count below zero.
                bean.likeNum = if (bean.likeNum - 1 < 0) 0 else bean.likeNum - 1
            } else {
                bean.liked = true
                bean.likeNum = bean.likeNum + 1
            }
            holder.itemView.findViewById<TextView>(R.id.tv_zan).isSelected = bean.liked
            val num = if (bean.likeNum > 1000) {
                "${OtherUtils.numberFormatLocal(BigDecimal(bean.likeNum.toString()).divide(BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString())}K"
            } else {
                if (bean.likeNum > 0) {
                    bean.likeNum.toString()
                } else {
                    ""
                }
            }
            holder.itemView.findViewById<TextView>(R.id.tv_zan).text = num
            // The listener gets the state after the toggle, so liked is true for a new like.
            onItemClickListener?.onZanClick(bean.aid, bean.id, bean.liked)
        }
        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(bean.userId, bean.nickname)
        }
        // Passes the reply's user id, id and content on; returning false leaves the long press
        // unconsumed.
        holder.itemView.setOnLongClickListener {
            onItemClickListener?.onItemLongClick(bean.userId, bean.id, bean.content)
            false
        }
        // Only the last reply hides its divider.
        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(itemUserId: String, itemNickname: String)
        fun onItemLongClick(itemUserId: String, id: Long, content: String)
        fun onZanClick(aid: Long, id: Long, liked: Boolean)
    }

}
