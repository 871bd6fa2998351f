/*
 * Lists instructors in a RecyclerView, showing avatar, nickname, member count, rating and an add
 * button. The adapter reads the current user's instructor ID from UserInfo when it is built, and
 * setMineInstructor can replace it later. That ID, together with the user's own ID, decides
 * whether each row offers the add button. setData and setMineInstructor both redraw all rows, and
 * taps on a row or its add button go to the registered OnItemClickListener.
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
import com.elmevex.royalq.module.InstructorBean
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.utils.UserInfo

import java.math.BigDecimal
import java.math.RoundingMode

class InstructorAdapter(val mContext: Context) :
    RecyclerView.Adapter<InstructorAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null
    private val mInflater = LayoutInflater.from(mContext)
    private var list: List<InstructorBean>? = null
    /**
     * ID of the instructor the current user already has. It is compared with each item's userId to
     * hide the add button.
     */
    private var mineInstructor: String? = null

    init {
        mineInstructor = UserInfo.getInstance().userBean?.instructor
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun setData(list: List<InstructorBean>?) {
        this.list = list
        this.notifyDataSetChanged()
    }

    fun setMineInstructor(mineInstructor: String?) {
        this.mineInstructor = mineInstructor
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(mInflater.inflate(R.layout.item_instructor, parent, false))
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // list is non-null here because getItemCount returns 0 while it is null.
        val item = list!![position]
        AppUtil.loadHeadImage(mContext, item.userId, holder.itemView.findViewById<CircleImageView>(R.id.civ_head))
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.nickname
        // Counts above 1000 are shown in thousands, truncated to two decimals with trailing zeros
        // stripped. So 12345 gives 12.34K, 1500 gives 1.5K, and 10000 gives 10K thanks to
        // toPlainString. Exactly 1000 takes the plain branch and shows 1000.
        if (item.memNum > 1000) {
            holder.itemView.findViewById<TextView>(R.id.tv_num).text =
                OtherUtils.numberFormatLocal(
                    BigDecimal(item.memNum.toString()).divide(
                        BigDecimal("1000"),
                        2, RoundingMode.DOWN
                    ).stripTrailingZeros().toPlainString()
                ) + "K"
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_num).text = item.memNum.toString()
        }
        // A rate of 0.0 is displayed as 5.0. The value goes to numberFormatLocal with scale 1 and
        // rounding down.
        holder.itemView.findViewById<TextView>(R.id.tv_score).text =
            OtherUtils.numberFormatLocal(
                if (item.rate == 0.0) "5.0" else item.rate.toString(), 1, RoundingMode.DOWN
            )
        // The add button shows only when the instructor is neither the user's current instructor
        // nor the user themself.
        if (mineInstructor != item.userId && UserInfo.getInstance().userBean?.id != item.userId) {
            holder.itemView.findViewById<ImageView>(R.id.iv_add).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_add).visibility = View.GONE
        }

        // Both listeners are set again on each bind and capture this row's item. Unlike the
        // exchange line rows, neither tap passes through a fast-click check.
        holder.itemView.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            onItemClickListener?.onInstructorAddClick(item)
        }

        holder.itemView.setOnClickListener {
            onItemClickListener?.onItemClick(item)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnItemClickListener {
        fun onItemClick(item: InstructorBean)
        fun onInstructorAddClick(item: InstructorBean)
    }
}
