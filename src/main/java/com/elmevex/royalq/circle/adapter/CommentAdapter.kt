/*
 * Shows a list of comments in a RecyclerView. Each row has an avatar, name, date, text, like
 * count, an author badge and, when the comment has replies, a nested reply list driven by
 * ChildrenCommentAdapter. setData or updateItem supply the comments and setAuthor supplies the
 * author id; onBindViewHolder reads both, fills the row and wires its clicks. Every user action,
 * including those from nested replies, goes to the single OnItemClickListener with the row's
 * position, and like taps also change the CommentBean in place before they are reported.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.CommentBean
import com.elmevex.royalq.util.AppUtil

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.widget.NoScrollLinearManager

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat

class CommentAdapter(val mContext: Context) : RecyclerView.Adapter<CommentAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Null until setData is called; getItemCount then reports 0, so onBindViewHolder, which
     * dereferences it with !!, is not reached.
     */
    private var list: List<CommentBean>? = null
    /**
     * Formats createdAt as a calendar date only, in the device's default time zone.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * User id that each comment's userId is compared against to show the author badge; it is also
     * handed to every nested reply adapter.
     */
    private var author: String? = null
    fun setData(list: List<CommentBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Rebinds all rows because the badge on any row, and in every nested reply list, may change.
     */
    fun setAuthor(author: String?) {
        this.author = author
        notifyDataSetChanged()
    }

    /**
     * Only the row at position is rebound, so the new list should differ from what is shown only
     * at that index; other rows keep their old bindings until they are rebound.
     */
    fun updateItem(list: List<CommentBean>?, position: Int) {
        this.list = list
        notifyItemChanged(position)
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_article_comment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]
        AppUtil.loadHeadImage(mContext, item.userId, holder.itemView.findViewById<CircleImageView>(R.id.civ_head))
        holder.itemView.findViewById<TextView>(R.id.tv_name).text = item.nickname
        holder.itemView.findViewById<TextView>(R.id.tv_time).text = sdf.format(item.createdAt)
        holder.itemView.findViewById<TextView>(R.id.tv_content).text = item.content
        // The badge appears only when the commenter's userId equals author; otherwise it is set to
        // GONE so a recycled row never keeps a stale badge.
        if (item.userId == author) {
            holder.itemView.findViewById<TextView>(R.id.tv_author).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_author).visibility = View.GONE
        }
        // Counts above 1000 are divided by 1000, cut to two decimals without rounding up, and
        // stripped of trailing zeros before the K is added: 1234 gives 1.23, and 2000 gives 2.00,
        // then 2, so 2K. Exactly 1000 still shows as 1000, and zero or less shows an empty label.
        holder.itemView.findViewById<TextView>(R.id.tv_zan).text = if (item.likeNum > 1000) {
            val number = BigDecimal(item.likeNum.toString()).divide(
                BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
            OtherUtils.numberFormatLocal(number) + "K"
        } else if (item.likeNum > 0) {
            item.likeNum.toString()
        } else {
            ""
        }
        holder.itemView.findViewById<TextView>(R.id.tv_zan).isSelected = item.liked
        // A null or empty reply list hides the whole reply block.
        if (item.children == null || item.children!!.isEmpty()) {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_child_comment).visibility = View.GONE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.ll_child_comment).visibility = View.VISIBLE
            // A new manager and a new ChildrenCommentAdapter are created on each bind, so the
            // nested list always reflects this item's children and this row's position.
            holder.itemView.findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                NoScrollLinearManager(mContext)
            // The nested adapter gets the author id for its own badges, plus this comment's
            // userId.
            val adapter = ChildrenCommentAdapter(mContext, author, item.userId)
            adapter.setData(item.children!!)
            // Reply events are passed up with the parent row's position; a tap on a reply reports
            // the parent comment's id together with the tapped reply's user id and nickname.
            adapter.setOnItemClickListener(object : ChildrenCommentAdapter.OnItemClickListener {
                override fun onItemClick(itemUserId: String, itemNickname: String) {
                    onItemClickListener?.onItemClick(position, item.id, itemUserId, itemNickname)
                }

                override fun onItemLongClick(itemUserId: String, id: Long, content: String) {
                    onItemClickListener?.onItemLongClick(position, itemUserId, id, content)
                }

                override fun onZanClick(aid: Long, id: Long, liked: Boolean) {
                    onItemClickListener?.onZanClick(position, aid, id, liked)
                }
            })
            holder.itemView.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
            // Three children shown: offer the remaining count; more than three shown: a generic "more" link
            if (item.children!!.size == 3 && item.children!!.size < item.childrenTotal) {
                holder.itemView.findViewById<TextView>(R.id.tv_expand_comment).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_expand_comment).text =
                    String.format(mContext.getString(R.string.expand_comment), item.childrenTotal - item.children!!.size)
            } else if (item.children!!.size > 3 && item.children!!.size < item.childrenTotal) {
                holder.itemView.findViewById<TextView>(R.id.tv_expand_comment).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_expand_comment).text =
                    mContext.getString(R.string.expand_comment_more)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_expand_comment).visibility = View.GONE
            }
        }
        // Like taps update the bean and the label directly without notifying the adapter, then
        // report the new liked state. The count never drops below 0, and a tap for which
        // OtherUtils.isFastClick returns true is ignored.
        holder.itemView.findViewById<TextView>(R.id.tv_zan).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (item.liked) {
                item.liked = false
                item.likeNum = if (item.likeNum -1 < 0) 0 else item.likeNum-1
            } else {
                item.liked = true
                item.likeNum += 1
            }
            holder.itemView.findViewById<TextView>(R.id.tv_zan).isSelected = item.liked
            // Uses the same K formatting as binding, so the label matches what a later rebind
            // would show.
            holder.itemView.findViewById<TextView>(R.id.tv_zan).text = if (item.likeNum > 1000) {
                val number = BigDecimal(item.likeNum.toString()).divide(
                    BigDecimal("1000"), 2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
                OtherUtils.numberFormatLocal(number) + "K"
            } else if (item.likeNum > 0) {
                item.likeNum.toString()
            } else {
                ""
            }
            // position is the value captured when this row was bound.
            onItemClickListener?.onZanClick(position, item.aid, item.id, item.liked)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_expand_comment).setOnClickListener {
            onItemClickListener?.onExpandClick(position, item)
        }
        holder.itemView.findViewById<LinearLayout>(R.id.ll_content).setOnClickListener {
            onItemClickListener?.onItemClick(position, item.id, item.userId, item.nickname)
        }
        // Returning false leaves the long press unconsumed, so Android may still deliver a click
        // on release and onItemClick can follow onItemLongClick.
        holder.itemView.findViewById<LinearLayout>(R.id.ll_content).setOnLongClickListener {
            onItemClickListener?.onItemLongClick(position, item.userId, item.id, item.content)
            false
        }
        // The divider is hidden only below the last row.
        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Callbacks for row actions; each carries the adapter position of the top-level comment,
     * including for actions on its nested replies.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int, id: Long, itemUserId: String, itemNickname: String)
        fun onItemLongClick(position: Int, itemUserId: String, id: Long, content: String)
        fun onZanClick(position: Int, aid: Long, id: Long, liked: Boolean)
        fun onExpandClick(position: Int, item: CommentBean)
    }
}
