/*
 * Shows instructor comments in a RecyclerView, either the whole list or only the first `limit`
 * entries. `setData` swaps the backing list and redraws everything. The row type depends only on
 * `limit` and picks one of two layouts in `onCreateViewHolder`. `onBindViewHolder` fills the
 * avatar, name, date, text, score and five star icons. Only the full layout has a "more" icon, and
 * its clicks are passed with the row's comment to the listener given to `setOnItemClickListener`.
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
import com.elmevex.royalq.module.InstructorComment
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils

import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A `limit` of null or 0 means no cap and the full layout; any other value caps the row count and
 * uses the compact layout.
 */
class InstructorCommentAdapter(val mContext: Context, val limit: Int? = null) :
    RecyclerView.Adapter<InstructorCommentAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(mContext)
    /**
     * Created on first use and shared by all binds, so every row's date shows only day precision.
     */
    private val sdf by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT) }

    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Stays null until `setData` is called; `getItemCount` returns 0 while it is null, so the `!!`
     * in binding is not reached.
     */
    private var list: MutableList<InstructorComment>? = null
    fun setData(list: MutableList<InstructorComment>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    companion object {
        const val TYPE_LIMIT = 0
        const val TYPE_ALL = 1
    }

    override fun getItemViewType(position: Int): Int {
        // Every row gets the same type because the choice ignores `position`.
        return if (limit == null || limit == 0) TYPE_ALL else TYPE_LIMIT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View
        if (viewType == TYPE_ALL) {
            view = mInflater.inflate(R.layout.item_student_comment, parent, false)
            return AllViewHolder(view)
        } else {
            view = mInflater.inflate(R.layout.item_student_comment_limit, parent, false)
            return LimitViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        // The count is the smaller of the list size and `limit`: with limit 3 and 5 comments it is
        // 3, with limit 3 and 2 comments it is 2, and with no limit and 5 comments it is 5.
        return if (limit == null || limit == 0) (list?.size ?: 0) else (if ((list?.size
                ?: 0) > limit!!
        ) limit!! else list?.size ?: 0)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        list!![position].let { comment ->
            AppUtil.loadHeadImage(mContext, comment.userId, holder.civ_head)
            holder.tv_name.text = comment.nickname
            holder.tv_time.text = sdf.format(comment.updated)
            holder.tv_content.text = comment.content
            holder.tv_score.text = OtherUtils.numberFormatLocal("${comment.star}", 1, RoundingMode.DOWN)
            // Each star is set explicitly to selected or not, so a recycled row never keeps stars
            // from an earlier comment; a star value of 3 selects stars 1 to 3 and clears 4 and 5.
            holder.iv_star_1.isSelected = comment.star >= 1
            holder.iv_star_2.isSelected = comment.star >= 2
            holder.iv_star_3.isSelected = comment.star >= 3
            holder.iv_star_4.isSelected = comment.star >= 4
            holder.iv_star_5.isSelected = comment.star >= 5

            // The click handler is re-attached on every bind so a recycled row reports its current
            // comment; clicks do nothing while no listener is set.
            if (holder is AllViewHolder) {
                holder.iv_comment_more.setOnClickListener {
                    onItemClickListener?.onItemActionClick(
                        it,
                        comment
                    )
                }
            }
        }
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val civ_head: CircleImageView = itemView.findViewById(R.id.civ_head)
        val tv_name: TextView = itemView.findViewById(R.id.tv_name)
        /**
         * These two ids come from the `net.gardavex.nim` module's R class, not the app's.
         */
        val tv_time: TextView = itemView.findViewById(net.gardavex.nim.R.id.tv_time)
        val tv_content: TextView = itemView.findViewById(net.gardavex.nim.R.id.tv_content)

        val tv_score: TextView = itemView.findViewById(R.id.tv_score)
        val iv_star_1: ImageView = itemView.findViewById(R.id.iv_star_1)
        val iv_star_2: ImageView = itemView.findViewById(R.id.iv_star_2)
        val iv_star_3: ImageView = itemView.findViewById(R.id.iv_star_3)
        val iv_star_4: ImageView = itemView.findViewById(R.id.iv_star_4)
        val iv_star_5: ImageView = itemView.findViewById(R.id.iv_star_5)
    }

    /**
     * Built only for TYPE_ALL rows, whose layout contains the extra icon.
     */
    inner class AllViewHolder(itemView: View) : ViewHolder(itemView) {
        val iv_comment_more: ImageView = itemView.findViewById(R.id.iv_comment_more)
    }

    inner class LimitViewHolder(itemView: View) : ViewHolder(itemView) {
    }

    /**
     * `anchor` is the clicked icon view, passed along with the comment it belongs to.
     */
    interface OnItemClickListener {
        fun onItemActionClick(anchor: View, item: InstructorComment)
    }
}
