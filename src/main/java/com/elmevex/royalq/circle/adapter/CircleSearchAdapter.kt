/*
 * Binds a list of group search results, showing each group's name, its id with a nickname, a
 * joined badge and an icon. Tapping a row opens the join screen or the group's home screen. The
 * same joined test picks both the badge state in the bind and the screen opened by the click, so
 * the two must change together.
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
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.utils.UserInfo
import java.util.Locale

class CircleSearchAdapter(val mContext: Context) :
    RecyclerView.Adapter<CircleSearchAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var list: List<GroupBean>? = null

    fun setData(list: List<GroupBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_circle_search, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        var count = 0
        if (list != null) {
            count = list!!.size
        }
        return count
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is read with !!, which relies on RecyclerView asking only for positions below
        // getItemCount, and getItemCount is 0 when the list is null.
        val bean = list!![position]

        // The holder caches no views, so each bind looks the views up again with findViewById.
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = bean.name
        holder.itemView.findViewById<TextView>(R.id.tv_id).text = "ID：${bean.id} · ${bean.nickname}"

        // A row counts as joined when joinStatus lowercases to "join" or when the group's userId
        // equals the current user's id. Locale.ROOT keeps the lowercasing the same on any device
        // locale. A null joinStatus counts as not joined.
        if (bean.joinStatus?.lowercase(Locale.ROOT) == "join" || bean.userId == UserInfo.getInstance().userBean?.id) {
            holder.itemView.findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.tv_status).text = mContext.getString(R.string.joined)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_status).visibility = View.GONE
            // The "view" text is set even though the label is hidden here.
            holder.itemView.findViewById<TextView>(R.id.tv_status).text = mContext.getString(R.string.view)
        }

        // A null or empty picture list loads the default drawable. Otherwise the first picture
        // name is appended to a fixed image path. Both branches round the corners by 5dp,
        // converted to pixels.
        if (bean.pictures.isNullOrEmpty()) {
            AppUtil.loadCornerImage(mContext, R.drawable.ic_default_head, SizeUtils.dp2px(5f), holder.itemView.findViewById<ImageView>(R.id.iv_icon))
        } else {
            AppUtil.loadCornerImage(mContext, "https://api.tradebot.example/sso/image/" + bean.pictures!![0], SizeUtils.dp2px(5f), holder.itemView.findViewById<ImageView>(R.id.iv_icon))
        }

        holder.itemView.setOnClickListener { v ->
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // This is the negation of the joined test above. Joined rows open CircleHomeActivity
            // with just the id, and other rows open CircleJoinActivity with the whole bean.
            if (bean.joinStatus?.lowercase(Locale.ROOT) != "join" && bean.userId != UserInfo.getInstance().userBean?.id) {
                CircleJoinActivity.start(mContext, bean)
            } else {
                CircleHomeActivity.start(mContext, bean.id)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
