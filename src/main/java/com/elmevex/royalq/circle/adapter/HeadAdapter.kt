/*
 * Shows up to five member avatars in a row, and each avatar after the first overlaps the one
 * before it through a negative start margin. The member list is fixed at construction and cannot
 * be replaced later.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.SizeUtils

class HeadAdapter(val mContext: Context, val list: List<GroupBean.MemberBean>?) :
    RecyclerView.Adapter<HeadAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater

    init {
        mInflater = LayoutInflater.from(mContext)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_head, parent, false)
        return ViewHolder(view)
    }

    //最多显示5个头像
    override fun getItemCount(): Int {
        // A null list gives 0, 3 members give 3, and 8 members give 5; only the first five members
        // are ever bound.
        return if (list == null) {
            0
        } else if (list.size <= 5) {
            list.size
        } else {
            5
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val member = list!![position]
        AppUtil.loadHeadImage(mContext, member.userId, holder.itemView.findViewById<CircleImageView>(R.id.civ_head))

        // A fresh params object on every bind resets the margin, so a recycled view never keeps
        // the margin of its previous position.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        if (position == 0) {
            params.marginStart = 0
        } else {
            // Pulls each later avatar 6dp under the previous one.
            params.marginStart = SizeUtils.dp2px(-6f)
        }
        holder.itemView.findViewById<LinearLayout>(R.id.root_lay).layoutParams = params
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
