/*
 * Shows a list of GroupBean circles. setData replaces the list and redraws every row,
 * onCreateViewHolder inflates item_circle, and onBindViewHolder fills each row with the name,
 * info, member count, icon, a horizontal strip of member heads, a free or paid tag, the joined
 * state and a star marker. A row counts as joined when its joinStatus equals "join" in any letter
 * case, or when its userId matches the signed-in user's id. The same test decides whether a tap
 * opens CircleHomeActivity with the circle id or CircleJoinActivity with the whole bean.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.circle.CircleJoinActivity
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.utils.UserInfo
import kotlinx.android.synthetic.main.item_circle.view.*

class CircleAdapter(val mContext: Context) : RecyclerView.Adapter<CircleAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater
    // Null until setData is called. getItemCount then reports 0, so onBindViewHolder, which reads
    // this list with !!, is not reached.
    private var list: List<GroupBean>? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    fun setData(list: List<GroupBean>?) {
        this.list = list
        // Redraws every row and does no diffing against the old list.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_circle, parent, false))
    }

    override fun getItemCount(): Int {
        return if (list != null) list!!.size else 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        holder.itemView.tv_name.text = bean.name
        holder.itemView.tv_profile.text = bean.info
        // The join_numbers string is used as a format pattern, with memberNum as its single
        // argument.
        holder.itemView.tv_numbers.text = String.format(mContext.getString(R.string.join_numbers), bean.memberNum)
        // Only the first picture is used, appended to the image base path. With no pictures, the
        // default head drawable is shown instead, in both cases with 5dp corners.
        if (!bean.pictures.isNullOrEmpty()) {
            AppUtil.loadCornerImage(
                mContext,
                "https://api.circle-app.example/sso/image/" + bean.pictures[0], SizeUtils.dp2px(5f), holder.itemView.iv_icon
            )
        } else {
            AppUtil.loadCornerImage(mContext, R.drawable.ic_default_head, SizeUtils.dp2px(5f), holder.itemView.iv_icon)
        }

        if (bean.members.isNullOrEmpty()) {
            holder.itemView.recycler_head.visibility = View.GONE
        } else {
            holder.itemView.recycler_head.visibility = View.VISIBLE
            // A new layout manager and HeadAdapter are created on each bind, so a recycled row
            // shows the current circle's members.
            val manager = LinearLayoutManager(mContext)
            manager.orientation = LinearLayoutManager.HORIZONTAL
            holder.itemView.recycler_head.layoutManager = manager
            holder.itemView.recycler_head.adapter =
                HeadAdapter(mContext, bean.members)
        }
        // Any type other than exactly "free", including null or "Free", is shown as paid.
        if (bean.type == "free") {
            holder.itemView.tv_type.text = mContext.getString(R.string.free)
            holder.itemView.tv_type.setBackgroundResource(R.drawable.bg_corner_2_3b95ff_shape)
        } else {
            holder.itemView.tv_type.text = mContext.getString(R.string.paid)
            holder.itemView.tv_type.setBackgroundResource(R.drawable.bg_corner_2_f97366_shape)
        }
        // Members and the circle's owner count as joined
        if (bean.joinStatus?.lowercase() == "join" || bean.userId == UserInfo.getInstance().userBean?.id) {
            holder.itemView.tv_status.isSelected = false
            holder.itemView.tv_status.text = mContext.getString(R.string.joined)
        } else {
            holder.itemView.tv_status.isSelected = true
            holder.itemView.tv_status.text = mContext.getString(R.string.view)
        }

        if (bean.star) {
            holder.itemView.tv_sync_on.visibility = View.VISIBLE
        } else {
            holder.itemView.tv_sync_on.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            // The check runs again when the row is tapped. For example, joinStatus "JOIN" opens
            // the circle's home screen.
            if (bean.joinStatus?.lowercase() == "join" || bean.userId == UserInfo.getInstance().userBean?.id) {
                CircleHomeActivity.start(mContext, bean.id)
            } else {
                CircleJoinActivity.start(mContext, bean)
            }
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }
}
