/*
 * Shows a fixed list of comment filter chips where one is highlighted at a time, and reports taps
 * to a listener. Items with a non-empty type use the tag layout and the rest use the star layout
 * showing their star value; both holders share one base, so highlighting and clicks work the same
 * for either. The selected index lives in the adapter, starts at 0, and changes only through a
 * tap, which redraws all rows before the listener is called.
 */
package com.elmevex.royalq.member.adpater

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.CommentTag

import io.dcloud.baselib.util.OtherUtils

class CommentTagAdapter(val mContext: Context, val list: List<CommentTag>) : RecyclerView.Adapter<CommentTagAdapter.ViewHolder>() {
    private val mInflater = LayoutInflater.from(mContext)

    companion object {
        const val TYPE_TAG = 0
        const val TYPE_STAR = 1
    }

    /**
     * Position of the highlighted chip; before any tap the first item is highlighted, and with an
     * empty list no row matches it.
     */
    private var selection = 0

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemViewType(position: Int): Int {
        val type = list[position].type
        // A null or empty type picks the star layout, so an item carrying only a star count is
        // drawn as a star chip.
        return if (!type.isNullOrEmpty()) TYPE_TAG else TYPE_STAR
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == TYPE_TAG) {
            val v = mInflater.inflate(R.layout.item_comment_tag, parent, false)
            TagViewHolder(v)
        } else {
            val v = mInflater.inflate(R.layout.item_comment_tag_star, parent, false)
            StarViewHolder(v)
        }
    }

    override fun getItemCount(): Int {
        return this.list.size
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_tag: TextView = itemView.findViewById<TextView>(R.id.tv_tag)
        val divider: View = itemView.findViewById<View>(com.royalq.royalq.R.id.divider)
    }

    inner class TagViewHolder(itemView: View) : ViewHolder(itemView)

    inner class StarViewHolder(itemView: View) : ViewHolder(itemView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tag = this.list[position]

        if (holder is TagViewHolder) {
            holder.tv_tag.text = if (tag.type == "all") mContext.getString(R.string.all) else ""
        } else if (holder is StarViewHolder) {
            holder.tv_tag.text = tag.star.toString()
        }

        if (selection == position) {
            holder.tv_tag.setTextColor(ContextCompat.getColor(mContext, R.color.color_1943A4))
            holder.tv_tag.setBackgroundResource(R.drawable.bg_corner_d7e3f6_shape)
        } else {
            holder.tv_tag.setTextColor(ContextCompat.getColor(mContext, R.color.color_898989))
            holder.tv_tag.setBackgroundResource(R.drawable.bg_corner_f6f9fc_shape)
        }
        /**
         * The click captures this bind's position; notifyDataSetChanged rebinds every row, so the
         * old chip loses its highlight and each row captures its position again. Repeat taps
         * rejected by isFastClick change nothing and never reach the listener.
         */
        holder.tv_tag.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            selection = position
            notifyDataSetChanged()
            onItemClickListener?.onItemClick(tag)
        }
        /**
         * Only the first row shows its divider; both branches set visibility so a recycled row
         * does not keep the other state.
         */
        if (position == 0) {
            holder.divider.visibility = View.VISIBLE
        } else {
            holder.divider.visibility = View.GONE
        }
    }

    interface OnItemClickListener {
        fun onItemClick(item: CommentTag)
    }
}
