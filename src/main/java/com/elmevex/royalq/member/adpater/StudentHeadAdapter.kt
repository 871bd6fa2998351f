/*
 * Shows a row of up to four round avatars that overlap one another, built from a list of image
 * URLs given through setData. If the list has four or more entries, the fourth slot shows a fixed
 * more icon instead of a URL image.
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

class StudentHeadAdapter(val mContext: Context) :
    RecyclerView.Adapter<StudentHeadAdapter.ViewHolder>() {
    private val mInflater = LayoutInflater.from(mContext)
    private var list: List<String?>? = null

    fun setData(list: List<String?>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_student_head, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Caps the count at four. For example, 6 URLs give 4 items, and 2 URLs give 2 items.
        return if (list == null) 0 else if (list!!.size < 4) list!!.size else 4
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position 3 exists only when at least four URLs were given, and it replaces the fourth
        // URL with the more icon.
        if (position == 3) {
            holder.itemView.findViewById<CircleImageView>(R.id.civ_head)
                .setImageResource(R.drawable.ic_student_head_more)
        } else {
            AppUtil.loadHeadImage(
                mContext, list!![position],
                holder.itemView.findViewById<CircleImageView>(R.id.civ_head)
            )
        }
        // New params are set on every bind because holders are recycled between positions. The
        // first avatar gets no margin, and each later avatar is pulled 8dp left so it overlaps the
        // one before it.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (position == 0) {
            params.marginStart = 0
        } else {
            params.marginStart = SizeUtils.dp2px(-8f)
        }
        holder.itemView.findViewById<LinearLayout>(R.id.root_lay).layoutParams = params
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
