/*
 * Fills one grid page with batch actions. Each string in list is matched against a BatchSetting
 * constant's name to pick that action's icon and label. Rows are reused through convertView, with
 * a ViewHolder kept in the view's tag, so the child views are looked up only when a row is first
 * inflated. A string that matches no constant gets no icon or label from getView.
 */
package com.elmevex.royalq.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.elmevex.royalq.R
import com.elmevex.royalq.module.BatchSetting

class BatchSettingAdapter(val mContext: Context, val list: List<String>) :
    BaseAdapter() {

    private val mInflater: LayoutInflater by lazy { LayoutInflater.from(mContext) }

    override fun getCount() = list.size

    override fun getItemId(i: Int) = i.toLong()

    /**
     * getItem returns the name string itself; getItemId is simply the position.
     */
    override fun getItem(i: Int) = list[i]

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View? = convertView
        val holder: ViewHolder?
        if (view == null) {
            view = mInflater.inflate(R.layout.item_batch_setting, parent, false)
            holder = ViewHolder()
            holder.iv_logo = view.findViewById(R.id.iv_logo)
            holder.tv_name = view.findViewById(com.royalq.royalq.R.id.tv_name)
            view.tag = holder
        } else
            holder = view.tag as ViewHolder
        // Matching is by enum constant name, so list entries must equal BatchSetting.X.name
        // exactly. For example, "STOP" gets ic_trade_stop and the pause label, and "START_PRICE"
        // gets ic_trade_loss and the first_loss_rate label.
        when {
            list[position] == BatchSetting.TRADE_SETTING.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_trade_set)
                holder.tv_name?.text = mContext.getString(R.string.transaction_set)
            }
            list[position] == BatchSetting.CLEARANCE.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_sell_all_batch)
                holder.tv_name?.text = mContext.getString(R.string.sell_position)
            }
            list[position] == BatchSetting.START.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_trade_start)
                holder.tv_name?.text = mContext.getString(R.string.start)
            }
            list[position] == BatchSetting.STOP.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_trade_stop)
                holder.tv_name?.text = mContext.getString(R.string.pause)
            }
            list[position] == BatchSetting.ONE_SHOT.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_strategy_batch)
                holder.tv_name?.text = mContext.getString(R.string.strategy_one)
            }
            list[position] == BatchSetting.CYCLE.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_strategy_cycle_batch)
                holder.tv_name?.text = mContext.getString(R.string.strategy_loop)
            }
            list[position] == BatchSetting.START_COVER.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_open_call_batch)
                holder.tv_name?.text = mContext.getString(R.string.open_call)

            }
            list[position] == BatchSetting.STOP_COVER.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_close_call_batch)
                holder.tv_name?.text = mContext.getString(R.string.close_call)
            }
            list[position] == BatchSetting.START_PRICE.name -> {
                holder.iv_logo?.setImageResource(R.drawable.ic_trade_loss)
                holder.tv_name?.text = mContext.getString(R.string.first_loss_rate)
            }
        }
        // view cannot be null here, since it is either the convertView passed in or the one just
        // inflated.
        return view!!
    }

    /**
     * Holds the two child views found once per inflated row. Both stay null until getView fills
     * them on first inflation.
     */
    inner class ViewHolder {
        var iv_logo: ImageView? = null
        var tv_name: TextView? = null
    }
}
