/*
 * Shows at most six avatars in a row, each after the first overlapping the one before it.
 * `setData` replaces the list of ids and redraws. `getItemCount` caps the count at six, so extra
 * ids are never bound. Each bind loads the avatar for its string id and sets the row's start
 * margin from its position.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.SizeUtils

class InstructorHeadAdapter(val mContext: Context) :
    RecyclerView.Adapter<InstructorHeadAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(mContext)
    private var list: MutableList<String>? = null
    fun setData(list: MutableList<String>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_instructor_head, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // With 9 ids the count is 6; with 4 ids it is 4; with no list it is 0.
        return list?.let { if (it.size > 6) 6 else it.size } ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list!![position].let {
            AppUtil.loadHeadImage(
                mContext,
                it,
                holder.itemView.findViewById<CircleImageView>(R.id.civ_head)
            )

            // Fresh params are built on every bind, and both branches set the margin, so a
            // recycled view never keeps a margin from another position.
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            if (position == 0) {
                lp.marginStart = 0
            } else {
                // A negative start margin pulls the avatar 8dp left so it overlaps the previous
                // one; the first stays flush.
                lp.marginStart = SizeUtils.dp2px(-8f)
            }
            holder.itemView.findViewById<LinearLayout>(R.id.root_lay).layoutParams = lp
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
