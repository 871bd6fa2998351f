/*
 * Shows AddressBean rows in a RecyclerView and lets the user pick one, which a caller then reads
 * back through getSelectionBean. setData swaps the list and redraws every row. onBindViewHolder
 * fills in the address, chain label and tag, and puts a star on whitelisted addresses. A
 * whitelisted row whose wait period has not passed is greyed out, shows an hours countdown and
 * cannot be picked. The selection index is the only state that taps write, and both binding and
 * getSelectionBean read it.
 */
package com.elmevex.royalq.dialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.AddressBean

import java.util.Locale

class AddressBookAdapter(val mContext: Context) : RecyclerView.Adapter<AddressBookAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Stays null until setData is called, and getItemCount then reports zero rows.
     */
    private var list: List<AddressBean>? = null
    /**
     * Holds the picked row position, or -1 when no row has been picked.
     */
    private var selection = -1

    /**
     * Leaves selection untouched, so an index from the old list can outlive the swap;
     * getSelectionBean's bounds check catches an index past the new end.
     */
    fun setData(list: List<AddressBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    /**
     * Returns null when nothing is picked, when the list is null, or when the stored index no
     * longer fits the current list.
     */
    fun getSelectionBean(): AddressBean? {
        if (selection < 0 || selection >= (list?.size ?: 0)) {
            return null
        }
        return list!![selection]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_address_book, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_address).text = bean.address
        // Matching uses the uppercased chain, so "eth" shows as ERC20 and "Tron" as TRC20. Any
        // other chain, such as "bsc", shows its own uppercased name, "BSC".
        holder.itemView.findViewById<TextView>(R.id.tv_chain).text = when (bean.chain!!.uppercase(Locale.getDefault())) {
            "ETH" -> "ERC20"
            "TRON" -> "TRC20"
            else -> bean.chain!!.uppercase(Locale.getDefault())
        }
        holder.itemView.findViewById<TextView>(R.id.tv_mark).text = bean.tag
        if (bean.white) {
            holder.itemView.findViewById<ImageView>(R.id.iv_star).visibility = View.VISIBLE
            // Both the null and the zero timestamp are treated as "no wait pending", so such a row
            // is shown as active.
            val lastTime = bean.updateAddr
            // A whitelisted address only becomes usable 48 hours after it was last updated
            if (lastTime != null && lastTime != 0L && System.currentTimeMillis() < lastTime + 2 * 24 * 60 * 60 * 1000) {
                // Integer division truncates and the display adds one, so a partial hour rounds
                // up. With 5.5 hours left, 19,800,000 / 3,600,000 = 5 and the text shows 6. The
                // 172,800,000 ms window fits in an Int before it is added to the Long timestamp.
                val hour = (((lastTime + 2 * 24 * 60 * 60 * 1000) - System.currentTimeMillis()) / (60 * 60 * 1000)).toInt()
                holder.itemView.findViewById<LinearLayout>(R.id.ll_content).setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_2))
                holder.itemView.findViewById<TextView>(R.id.tv_usdt).setTextColor(ContextCompat.getColor(mContext, R.color.color_9395A1))
                holder.itemView.findViewById<TextView>(R.id.tv_chain).setTextColor(ContextCompat.getColor(mContext, R.color.color_9395A1))
                holder.itemView.findViewById<TextView>(R.id.tv_mark).setTextColor(ContextCompat.getColor(mContext, R.color.color_9395A1))
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).text = String.format(mContext.getString(R.string.white_turn_on), (hour + 1))
            } else {
                // Every property the greyed branch changes is set back here because ViewHolders
                // are recycled. Without this, a reused row would keep the grey background, colours
                // and countdown from an earlier binding.
                holder.itemView.findViewById<LinearLayout>(R.id.ll_content).setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_transparent))
                holder.itemView.findViewById<TextView>(R.id.tv_usdt).setTextColor(ContextCompat.getColor(mContext, R.color.text_1))
                holder.itemView.findViewById<TextView>(R.id.tv_chain).setTextColor(ContextCompat.getColor(mContext, R.color.text_3))
                holder.itemView.findViewById<TextView>(R.id.tv_mark).setTextColor(ContextCompat.getColor(mContext, R.color.text_1))
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility = View.GONE
            }
        } else {
            // Non-whitelisted rows reset the same properties and also hide the star, for the same
            // recycling reason.
            holder.itemView.findViewById<LinearLayout>(R.id.ll_content).setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_transparent))
            holder.itemView.findViewById<TextView>(R.id.tv_usdt).setTextColor(ContextCompat.getColor(mContext, R.color.text_1))
            holder.itemView.findViewById<TextView>(R.id.tv_chain).setTextColor(ContextCompat.getColor(mContext, R.color.text_3))
            holder.itemView.findViewById<TextView>(R.id.tv_mark).setTextColor(ContextCompat.getColor(mContext, R.color.text_1))
            holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.iv_star).visibility = View.GONE
        }
        // The checkmark is redrawn from selection on each bind, so a full refresh is enough to
        // move it.
        if (selection == position) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_selected)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).setImageResource(R.drawable.ic_select_unselected)
        }
        // Taps on the row that is already picked are ignored. Taps on a whitelisted row still
        // inside its wait window are also ignored, using the same test as the greyed display. Any
        // other tap stores the position and refreshes all rows, so the old and new checkmarks both
        // update.
        holder.itemView.setOnClickListener {
            if (selection != position) {
                val lastTime = bean.updateAddr
                if (bean.white && lastTime != null && lastTime != 0L && System.currentTimeMillis() < lastTime + 2 * 24 * 60 * 60 * 1000) {
                    return@setOnClickListener
                }
                selection = position
                notifyDataSetChanged()
            }
        }
        // Only the last row shows its divider view.
        if (position == list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
