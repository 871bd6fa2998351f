/*
 * Lets a user view and, in edit mode, change a rate and a mut value for each CoverBean row.
 * setData copies the beans and fills two SparseArrays keyed by position. Every bind reads from
 * those arrays, and the text watchers write back into them, so typed values survive view
 * recycling. Rate is stored as a fraction but shown as a percent. Each field's background shows
 * whether its current value passes a range check.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.text.TextWatcher
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.CoverBean
import com.elmevex.royalq.widget.EditTextWatcher

import java.math.BigDecimal

class CoverSetAdapter(val mContext: Context) : RecyclerView.Adapter<CoverSetAdapter.BaseViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Stays null until the first setData call, so getItemCount reports 0 until then.
     */
    var list: MutableList<CoverBean>? = null
        private set
    /**
     * Position of the row whose rate field last gained focus. It starts at -1, and the rate
     * watcher ignores text changes while it is -1.
     */
    private var edtRateFocusPos = -1
    private var edtMutFocusPos = -1
    /**
     * When false, both fields are disabled and both backgrounds use the plain bg_2 colour.
     */
    private var isEdit = false

    /**
     * Rate strings keyed by row position, held as fractions such as "0.03", which the field shows
     * as 3.
     */
    val rateArray = SparseArray<String>()
    val mutArray = SparseArray<String>()


    /**
     * Clears and reuses the existing list when there is one, so the reference returned by the list
     * getter stays the same.
     */
    fun setData(list: List<CoverBean>?) {
        this.list?.let {
            it.clear()
        }?:let {
            this.list = mutableListOf()
        }
        if (!list.isNullOrEmpty()) {
            this.list!!.apply {
                for (i in 0..list.size.minus(1)) {
                    add(list[i])
                    rateArray.put(i, list[i].rate)
                    mutArray.put(i, list[i].mut)
                }
            }
        }
        notifyDataSetChanged()
    }

    fun updateEdit(isEdit:Boolean){
        this.isEdit = isEdit
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = if (viewType == TYPE_TOP) {//第一个
            val view = mInflater.inflate(R.layout.item_cover_set_top, parent, false)
            TOPViewHolder(view)
        } else {
            val view = mInflater.inflate(R.layout.item_cover_set, parent, false)
            NormalViewHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        //在bindViewHolder中首先移除监听器，然后为EditText填充数据，最后为EditText设置监听器：
        if (holder.edt_rate.tag is  EditTextWatcher){
            holder.edt_rate.removeTextChangedListener(holder.edt_rate.tag as TextWatcher)
        }
        if (holder.edt_mut.tag is EditTextWatcher){
            holder.edt_mut.removeTextChangedListener(holder.edt_mut.tag as TextWatcher)
        }
        holder.edt_rate.clearFocus()
        holder.edt_mut.clearFocus()
        // When position is not below the array's size, the defaults "0.03" (shown as 3) and "1"
        // are used.
        val rate = if ( position< rateArray.size() ) rateArray[position] else "0.03"
        val mut = if ( position< mutArray.size() ) mutArray[position] else "1"
        // Multiplying by 100 turns "0.03" into 3.00. stripTrailingZeros and toPlainString then
        // show it as "3", with no trailing zeros and no exponent notation.
        holder.edt_rate.setText(BigDecimal(rate).multiply(BigDecimal("100")).stripTrailingZeros().toPlainString())
        holder.edt_mut.setText(mut)
        holder.edt_rate.isEnabled = isEdit
        holder.edt_mut.isEnabled = isEdit
        if (isEdit){
            // A rate is valid only strictly between 0.001 and 1, which is between 0.1 and 100 as
            // shown. A mut is valid when it is non-empty and above zero. Valid fields get plain
            // bg_2 and invalid ones the fb6120 stroke.
            if (rate.toDouble() > 0.001 && rate.toDouble() < 1){
                holder.layout_rate.setBackgroundColor(ContextCompat.getColor(mContext,R.color.bg_2))
            }else{
                holder.layout_rate.setBackgroundResource(R.drawable.bg_stroke_fb6120_bg2_shape)
            }
            if (mut.isNullOrEmpty()){
                holder.layout_mut.setBackgroundResource(R.drawable.bg_stroke_fb6120_bg2_shape)
            }else{
                if (mut.toDouble() > 0){
                    holder.layout_mut.setBackgroundColor(ContextCompat.getColor(mContext,R.color.bg_2))
                }else{
                    holder.layout_mut.setBackgroundResource(R.drawable.bg_stroke_fb6120_bg2_shape)
                }
            }
        }else{
            holder.layout_rate.setBackgroundColor(ContextCompat.getColor(mContext,R.color.bg_2))
            holder.layout_mut.setBackgroundColor(ContextCompat.getColor(mContext,R.color.bg_2))
        }

        // The watcher writes to the position recorded by the focus listener, not to this bind's
        // position. The setText calls above run before it is attached, so they never write into
        // the arrays.
        val rateWatcher = EditTextWatcher(holder.edt_rate) { v, p1 ->
            //监听并记录输入值，保证复用Item的EditText中的值不会发生错乱
            if (edtRateFocusPos != -1) {
                // Converts the typed percent back to a fraction: "2.5" becomes "0.025", which is
                // valid, while "0.05" becomes "0.0005", which is not. Empty text or a lone "." is
                // stored as "0".
                val rate = if (p1?.toString()?.trim()?.isNotEmpty() == true && p1?.toString() != ".") BigDecimal(p1!!.toString()).divide(BigDecimal("100")).stripTrailingZeros().toPlainString() else "0"
                rateArray.put(edtRateFocusPos, rate)
                if (rate.toDouble() > 0.001 && rate.toDouble()< 1){
                    holder.layout_rate.setBackgroundResource(R.drawable.bg_stroke_07b53b_bg2_shape)
                }else{
                    holder.layout_rate.setBackgroundResource(R.drawable.bg_stroke_fb6120_bg2_shape)
                }
            }
        }
        holder.edt_rate.addTextChangedListener(rateWatcher)
        // Kept in the tag so the next bind of this recycled holder can find and remove it.
        holder.edt_rate.tag = rateWatcher
        val mutWatcher =
            EditTextWatcher(holder.edt_mut) { v, p1 ->
                if (edtMutFocusPos!= -1){
                    val mut = if (p1?.toString()?.trim()?.isNotEmpty() == true && p1?.toString() != ".") p1!!.toString() else "0"
                    mutArray.put(edtMutFocusPos, mut)
                    if (mut.toDouble() > 0){
                        holder.layout_mut.setBackgroundResource(R.drawable.bg_stroke_07b53b_bg2_shape)
                    }else{
                        holder.layout_mut.setBackgroundResource(R.drawable.bg_stroke_fb6120_bg2_shape)
                    }
                }
            }
        holder.edt_mut.addTextChangedListener(mutWatcher)
        holder.edt_mut.tag = mutWatcher

        // Gaining focus makes this row the watcher's target. Losing focus restores the plain
        // background only for a valid value, so an invalid field keeps its fb6120 stroke.
        holder.edt_rate.onFocusChangeListener = View.OnFocusChangeListener { v,hasFocus ->
            if (hasFocus){
                edtRateFocusPos = position
            }else{
                val rate = rateArray[edtRateFocusPos]
                if (rate.toDouble() > 0.001 && rate.toDouble()< 1){
                    holder.layout_rate.setBackgroundColor(ContextCompat.getColor(mContext,R.color.bg_2))
                }
            }
        }
        holder.edt_mut.onFocusChangeListener = View.OnFocusChangeListener { v,hasFocus ->
            if (hasFocus){
                edtMutFocusPos = position
            }else{
                val mut = mutArray[edtMutFocusPos]
                // SparseArray get returns null for a missing key, hence the null-safe check.
                if (mut?.isNotEmpty() == true && mut.toDouble() > 0){
                    holder.layout_mut.setBackgroundColor(ContextCompat.getColor(mContext,R.color.bg_2))
                }
            }
        }

        // The first three rows use fixed titles. Later rows fill cover_time with the 1-based
        // index, so position 3 gives "4".
        holder.tv_title.text = when(position){
            0 -> mContext.getString(R.string.first_cover)
            1 -> mContext.getString(R.string.second_cover)
            2 -> mContext.getString(R.string.third_cover)
            else -> String.format(mContext.getString(R.string.cover_time) ,(position+1).toString())
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_TOP else TYPE_NORMAL
    }

    companion object{
        const val TYPE_NORMAL = 0
        const val TYPE_TOP = 1
    }

    open inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tv_title: TextView = itemView.findViewById(R.id.tv_title)
        val edt_rate: EditText = itemView.findViewById(R.id.edt_rate)
        val edt_mut: EditText = itemView.findViewById(R.id.edt_mut)
        val layout_rate: LinearLayout = itemView.findViewById(R.id.layout_rate)
        val layout_mut: LinearLayout = itemView.findViewById(R.id.layout_mut)
    }

    inner class TOPViewHolder(itemView: View) : BaseViewHolder(itemView) {

    }

    inner class NormalViewHolder(itemView: View) : BaseViewHolder(itemView) {

    }

}
