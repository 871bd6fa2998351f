/*
 * Binds saved withdrawal addresses to rows showing chain, address, tag and whitelist state, and
 * reports row clicks to an OnItemClickListener. The caller supplies rows through setData, which
 * replaces the whole list and redraws. Each bind sets up four click actions, each ignored when
 * OtherUtils.isFastClick() reports true or when no listener is set.
 */
package com.elmevex.royalq.coin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.AddressBean

import io.dcloud.baselib.util.OtherUtils

class AddressManageAdapter(val mContext: Context) :
    RecyclerView.Adapter<AddressManageAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    private var onItemClickListener: OnItemClickListener? = null
    private var list: List<AddressBean>? = null
    fun setData(list: List<AddressBean>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            mInflater.inflate(
                R.layout.item_address_manage,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder only runs once setData has given a
        // non-null list.
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]
        // asset and chain must be non-null here, or the bind throws.
        val asset = item.asset!!.toUpperCase()
        var chain = item.chain!!.toUpperCase()
        // USDT gets its token standard as the label, so ETH shows ERC20 and TRON shows TRC20; any
        // other pair shows the chain uppercased.
        if (asset == "USDT" && chain == "ETH") {
            chain = "ERC20"
        } else if (asset == "USDT" && chain == "TRON") {
            chain = "TRC20"
        } else {
            chain = item.chain!!.toUpperCase()
        }

        holder.itemView.findViewById<TextView>(R.id.tv_chain).text = chain
        holder.itemView.findViewById<AppCompatTextView>(R.id.tv_address).text = item.address
        holder.itemView.findViewById<TextView>(R.id.tv_mark).text = item.tag
        if (item.white) {
            holder.itemView.findViewById<ImageView>(R.id.iv_whitelist_add).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.iv_whitelist_del).visibility = View.VISIBLE
            val update = item.updateAddr
            // A whitelisted address becomes active 48 hours after it was updated; show the hours left
            if (update != null && update != 0L && System.currentTimeMillis() < update + (24 * 60 * 60 * 1000 * 2)) {
                // Hours left, rounded down and then plus one, e.g. 30.5 hours remaining gives 30 +
                // 1 = 31.
                val m =
                    (((24 * 60 * 60 * 1000 * 2 + update) - System.currentTimeMillis()) / (60 * 60 * 1000)).toInt() + 1
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).text =
                    String.format(mContext.getString(R.string.white_turn_on), m)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility =
                    View.GONE
            }

        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_whitelist_add).visibility = View.VISIBLE
            holder.itemView.findViewById<ImageView>(R.id.iv_whitelist_del).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.tv_white_not_active).visibility = View.GONE
        }
        holder.itemView.findViewById<ImageView>(R.id.iv_whitelist_add).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (onItemClickListener != null) {
                onItemClickListener!!.onWhiteAddClick(item)
            }
        }
        holder.itemView.findViewById<ImageView>(R.id.iv_whitelist_del).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (onItemClickListener != null) {
                // The delete actions pass the position the row had when it was bound, together
                // with the item.
                onItemClickListener!!.onWhiteDelClick(position, item)
            }
        }
        holder.itemView.findViewById<ImageView>(R.id.iv_edit).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (onItemClickListener != null) {
                onItemClickListener!!.onAddressEditClick(item)
            }
        }
        holder.itemView.findViewById<ImageView>(R.id.iv_del).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (onItemClickListener != null) {
                onItemClickListener!!.onAddressDelClick(position, item)
            }
        }

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface OnItemClickListener {
        fun onWhiteAddClick(item: AddressBean)
        fun onAddressEditClick(item: AddressBean)
        fun onAddressDelClick(position: Int, item: AddressBean)
        fun onWhiteDelClick(position: Int,item: AddressBean)
    }
}
