/*
 * Lists the circles the user belongs to, each with its name, cover image and count of new posts,
 * plus a divider between rows. setData replaces the whole list and redraws it; tapping a row opens
 * CircleHomeActivity for that circle's id.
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

import io.dcloud.baselib.util.SizeUtils

class JoinedCircleAdapter(val mContext: Context) :
    RecyclerView.Adapter<JoinedCircleAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater
    /**
     * Null until setData is called; getItemCount reports 0 until then.
     */
    private var list: List<GroupBean>? = null

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    fun setData(list: List<GroupBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_joined_circle, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val circle = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = circle.name
        // Only the first picture is used, appended to a fixed image base URL. With no pictures, a
        // bundled default image is shown with the same 5dp corners.
        if (!circle.pictures.isNullOrEmpty()) {
            val url = "https://api.circle-app.example/sso/image/" + circle.pictures!![0]
            AppUtil.loadCornerImage(
                mContext,
                url,
                SizeUtils.dp2px(5f),
                holder.itemView.findViewById(R.id.iv_icon)
            )
        } else {
            AppUtil.loadCornerImage(
                mContext,
                R.drawable.ic_default_head,
                SizeUtils.dp2px(5f),
                holder.itemView.findViewById(R.id.iv_icon)
            )
        }
        // A null or empty count shows as "0"; any other string is used as it is, without checking
        // that it is numeric.
        val num = if (circle.newArticleNum.isNullOrEmpty()) {
            "0"
        } else {
            circle.newArticleNum
        }
            // The resource string is used as a format pattern, so it must hold one placeholder for
            // num.
            holder.itemView.findViewById<TextView>(R.id.tv_dynamics_num).text =
                mContext.getString(R.string.dynamics_num).format(num)

        holder.itemView.setOnClickListener {
            CircleHomeActivity.start(mContext, circle.id)
        }

        // The first row hides its divider so no line is drawn above the list; both branches are
        // needed because holders are reused.
        if (position == 0) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        }
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
