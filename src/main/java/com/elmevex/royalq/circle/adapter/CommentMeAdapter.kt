/*
 * Lists CommentMeBean entries, each showing an avatar, nickname, a relative or dated timestamp,
 * the comment text and, when present, the original content, optionally tagged with a group name.
 * setData replaces the list and redraws every row. Tapping reply opens ArticleDetailActivity for
 * the entry's aid.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.circle.ArticleDetailActivity
import com.elmevex.royalq.module.CommentMeBean
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils

import java.text.SimpleDateFormat

class CommentMeAdapter(val mContext: Context) : RecyclerView.Adapter<CommentMeAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<CommentMeBean>? = null
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    fun setData(list: List<CommentMeBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_comment_me, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        AppUtil.loadHeadImage(mContext, bean.userId, holder.itemView.findViewById<CircleImageView>(R.id.civ_head))
        holder.itemView.findViewById<TextView>(R.id.tv_nickname).text = bean.nickname
        // Example: 150 s gives 2 followed by the minutes-ago text. From seven days (604800 s) on,
        // the plain date is shown. A createdAt in the future yields a negative value and falls
        // into the first branch.
        val time = (System.currentTimeMillis() - bean.createdAt) / 1000 // 相差秒
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = if (time < 60) {
            mContext.getString(R.string.text_just)
        } else if (time < 3600) {
            "${time / 60}${mContext.getString(R.string.text_minute_ago)}"
        } else if (time < 86400) {
            "${time / 3600}${mContext.getString(R.string.text_hour_ago)}"
        } else if (time < 604800) {
            "${time / 86400}${mContext.getString(R.string.text_day_ago)}"
        } else {
            sdf.format(bean.createdAt)
        }
        // Null or empty original content hides its whole block.
        if (bean.oriContent.isNullOrEmpty()) {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_ori_content).visibility = View.GONE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_ori_content).visibility = View.VISIBLE
            // When a group name exists, it is wrapped in #...# and greyed via HTML. Both parts are
            // escaped first, so any markup inside them is shown as text instead of being parsed.
            holder.itemView.findViewById<TextView>(R.id.tv_ori_content).text =
                if (bean.groupName.isNullOrEmpty()) bean.oriContent
                else Html.fromHtml("<font color='#606060'>#${Html.escapeHtml(bean.groupName.orEmpty())}#</font> ${Html.escapeHtml(bean.oriContent.orEmpty())}")
        }
        holder.itemView.findViewById<TextView>(R.id.tv_content).text = bean.content
        holder.itemView.findViewById<TextView>(R.id.tv_reply).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // Opens the article directly from mContext rather than reporting to a listener.
            ArticleDetailActivity.start(mContext, bean.aid, false, false, null, null)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
