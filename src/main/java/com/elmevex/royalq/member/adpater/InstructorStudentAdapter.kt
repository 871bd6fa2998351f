/*
 * Shows a list of students in a RecyclerView, optionally capped at a fixed number of rows. Each
 * row shows an avatar, a nickname, a join date and a chat icon that opens a one-to-one session
 * with that student. setData replaces the whole list and redraws every row. getItemCount applies
 * the cap, so onBindViewHolder is only asked for positions below it.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.InstructorStudent
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils

import java.text.SimpleDateFormat
import java.util.Locale

import net.gardavex.nim.session.SessionHelper

class InstructorStudentAdapter(
    val mContext: Context,
    val limit: Int? = null
) : RecyclerView.Adapter<InstructorStudentAdapter.ViewHolder>() {
    /**
     * Left without an initializer here and assigned in the init block at the bottom of the class,
     * before any view holder can be created.
     */
    private val mInflater: LayoutInflater
    private var list: List<InstructorStudent>? = null
    /**
     * Built on first use and then reused for every row; Locale.ROOT keeps the date digits
     * independent of the device locale.
     */
    private val sdf by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    }

    fun setData(list: List<InstructorStudent>?) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_instructor_student, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null or zero limit means no cap. For example, limit 5 with 8 students gives 5 rows,
        // with 3 students gives 3 rows, and a null list always gives 0.
        var count: Int = if (limit == null || limit == 0) {
            list?.size ?: 0
        } else {
            list?.run {
                if (size > limit) {
                    limit
                } else {
                    size
                }
            } ?: 0
        }
        return count
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        /**
         * The !! relies on getItemCount returning 0 while the list is null, so no row is bound
         * before setData supplies a list.
         */
        val student = list!![position]
        val headImage = holder.itemView.findViewById<CircleImageView>(R.id.civ_head)
        AppUtil.loadHeadImage(mContext, student.userId, headImage)
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = student.nickname
        holder.itemView.findViewById<TextView>(R.id.tv_time).text =
            sdf.format(student.studentJoin)
        holder.itemView.findViewById<ImageView>(R.id.iv_chat).setOnClickListener{
            // When OtherUtils.isFastClick() returns true, the tap is dropped and no session opens.
            if (OtherUtils.isFastClick()){
                return@setOnClickListener
            }
            SessionHelper.startP2PSession(mContext, student.imUsername)
        }
    }


    /**
     * Runs after the constructor properties are set, so mContext is available to create the
     * inflater.
     */
    init {
        mInflater = LayoutInflater.from(mContext)
    }
}
