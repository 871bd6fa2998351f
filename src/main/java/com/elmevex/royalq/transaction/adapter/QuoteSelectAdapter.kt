/*
 * Lists quote assets as rows with a check mark, in single or multi choice mode. The selection is
 * kept as row positions in selectedPositionList. setData fills it from the symbol names passed in,
 * row taps change it, and getSelectedList turns it back into names. No rows show until setData
 * gives a list.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.QuoteBean
import com.elmevex.royalq.util.AppUtil

class QuoteSelectAdapter(
    val mContext: Context,
    val selectedSymbols: List<String>? = null,
    val multi: Boolean? = false
) : RecyclerView.Adapter<QuoteSelectAdapter.ViewHolder>() {

    private var list: List<QuoteBean>? = null

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    private var selectedPositionList: ArrayList<Int> = ArrayList()

    inner class ViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)
    }

    /**
     * Any earlier selection is dropped. Each symbol matches the first row whose quote equals it,
     * and a symbol not in the list selects nothing. Example: [USDT] over quotes [BTC, USDT, USDT]
     * selects only position 1.
     */
    fun setData(l: List<QuoteBean>?) {
        this.list = l
        selectedPositionList.clear()
        // Preselect the first matching position of each selected symbol
        if (l != null && l.isNotEmpty() && !selectedSymbols.isNullOrEmpty()) {
            for (s in selectedSymbols) {
                for (i in 0 until l.size) {
                    if (s == l[i].quote) {
                        selectedPositionList.add(i)
                        break
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Names come out in selection order; positions beyond the current list are skipped, so a null
     * list gives an empty result.
     */
    fun getSelectedList(): ArrayList<String> {
        val list = ArrayList<String>()
        for (integer in selectedPositionList) {
            if (integer >= 0 && integer < (this.list?.size ?: 0)) {
                list.add(this.list!![integer].quote)
            }
        }
        return list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemLayoutView: View =
            mInflater.inflate(R.layout.item_quote_select, parent, false)

        return ViewHolder(itemLayoutView)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The !! holds because getItemCount is zero while list is null.
        val entity = list!![position]
        holder.itemView.findViewById<TextView>(R.id.tv_quote_asset).text =
            entity.quote

        AppUtil.getQuoteIconResId(entity.quote)?.let {
            holder.itemView.findViewById<ImageView>(R.id.ic_coin_logo)
                .setImageResource(it)
        } ?: run {
            // Clearing the drawable stops a recycled row from keeping another asset's icon.
            holder.itemView.findViewById<ImageView>(R.id.ic_coin_logo)
                .setImageDrawable(null)
        }


        if (selectedPositionList.contains(position)) {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_check).visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener {
            val i = position
            if (multi == true) {
                // At least one position stays selected
                if (selectedPositionList.contains(position) && selectedPositionList.size > 1) {
                    selectedPositionList.remove(position)
                } else if (!selectedPositionList.contains(position)) {
                    selectedPositionList.add(position)
                }
                notifyItemChanged(i)
            } else {
                // Example: with position 2 selected, a tap on row 5 clears the list, refreshes row
                // 2 to hide its check, then selects and refreshes row 5.
                val selected =
                    (if (selectedPositionList.size > 0) selectedPositionList[0] else -1)
                selectedPositionList.clear()
                notifyItemChanged(selected)
                selectedPositionList.add(position)
                notifyItemChanged(i)
            }

        }

        // Every row but the first shows its divider.
        if (position > 0) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }
}
