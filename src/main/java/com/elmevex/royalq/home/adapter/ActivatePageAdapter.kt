/*
 * Shows four fixed pages from one layout, each with a title and a background image chosen by
 * position and by the activate flag. The same flag hides or shows a lock icon on every page. Since
 * activate is only read while binding, changing it alters nothing on screen until the owner makes
 * the pages rebind.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R

/**
 * mContext supplies both the inflater and the strings read while binding.
 */
class ActivatePageAdapter(val mContext: Context, //是否开业
                          var activate: Boolean) : RecyclerView.Adapter<ActivatePageAdapter.ViewHolder>() {

    /**
     * Built on first use, which is the first onCreateViewHolder call.
     */
    private val mInflater: LayoutInflater by lazy { LayoutInflater.from(mContext) }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_page_activate, parent, false)
        return ViewHolder(view)
    }

    /**
     * Four matches the positions 0 to 3 handled in onBindViewHolder; any further position would
     * get no title or image set and would keep what a recycled view last held.
     */
    override fun getItemCount() = 4

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Both branches set the lock visibility on every bind, so a recycled page never keeps the
        // lock state of the page it showed before.
        if (activate)
            holder.itemView.findViewById<ImageView>(R.id.iv_page_lock).visibility = View.GONE
        else
            holder.itemView.findViewById<ImageView>(R.id.iv_page_lock).visibility = View.VISIBLE

        // Each position pairs one benefit string with an open or lock picture. For example,
        // position 2 with activate false gets invite_benefits_desc and bg_invite_lock. The picture
        // is set as the view's background, not as its image source.
        when (position) {
            0 -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_title).text = mContext.getString(R.string.activate_benefits_desc)
                if (activate)
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_trade_open)
                else
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_trade_lock)
            }
            1 -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_title).text = mContext.getString(R.string.sync_benefits_desc)
                if (activate)
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_sync_open)
                else
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_sync_lock)
            }
            2 -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_title).text = mContext.getString(R.string.invite_benefits_desc)
                if (activate)
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_invite_open)
                else
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_invite_lock)
            }
            3 -> {
                holder.itemView.findViewById<AppCompatTextView>(R.id.tv_page_title).text = mContext.getString(R.string.activities_benefits_desc)
                if (activate)
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_activities_open)
                else
                    holder.itemView.findViewById<ImageView>(R.id.iv_page_image).setBackgroundResource(R.drawable.bg_activities_lock)
            }
        }
    }
}
