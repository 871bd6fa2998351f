/*
 * A single-choice list of quote assets that works as a filter. selection holds the highlighted row
 * index, and setData resets it to 0 so the first entry starts selected. On a click that
 * OtherUtils.isFastClick does not reject, the selection moves, the old and new rows are rebound,
 * and the quote string is passed to the listener.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.QuoteBean
import io.dcloud.baselib.util.OtherUtils

class QuoteAdapter(val mContext: Context) : RecyclerView.Adapter<QuoteAdapter.ViewHolder>() {
    private var list: List<QuoteBean>? = null
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Index into list. It stays 0 even when the list is empty.
     */
    private var selection = 0
    private val mInflater: LayoutInflater by lazy {
        LayoutInflater.from(mContext)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int,
                        item: String)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        onItemClickListener = itemClickListener
    }

    fun setData(list: List<QuoteBean>?) {
        this.list = list
        selection = 0
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_pair_quote, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]

        // The literal "all" is shown as a localized label, and any other quote is shown as is.
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_quote_asset).text = if (item.quote == "all") {
            mContext.getString(R.string.all)
        } else {
            item.quote
        }

        // The selected row gets the highlight colour and the view's selected state, and every
        // other row is reset, because views are recycled.
        if (position == selection) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_quote_asset).setTextColor(ContextCompat.getColor(mContext, R.color.color_FFBB3E))
            holder.itemView.isSelected = true
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_quote_asset).setTextColor(ContextCompat.getColor(mContext, R.color.text_3))
            holder.itemView.isSelected = false
        }

        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            // Unlike PairSearchAdapter, this uses GONE, which also removes the divider's space on
            // the last row.
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Example: with selection 2, tapping row 5 rebinds rows 2 and 5, and only row 5 stays
            // highlighted. position is the value captured at bind time.
            val lastSelection = selection
            selection = position
            notifyItemChanged(lastSelection)
            notifyItemChanged(position)

            onItemClickListener?.onItemClick(position, item.quote)
        }
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }
}
