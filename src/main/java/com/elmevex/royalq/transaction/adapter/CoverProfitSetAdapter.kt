/*
 * Shows one editable take-profit rate per row. setData copies the beans into list and seeds
 * rateArray with each bean's takeProfitRate, keyed by index. Binding shows each stored fraction as
 * a percentage. Edits divide the input by 100 and store it back in rateArray at the focused
 * position. updateEdit switches the fields between enabled and outlined or read-only, then rebinds
 * all rows. The focus listener records edtFocusPos, which the text watcher uses to choose the slot
 * it writes.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.CoverProfitBean
import com.elmevex.royalq.widget.EditTextWatcher

import java.math.BigDecimal
import java.util.ArrayList

class CoverProfitSetAdapter(val mContext: Context) :
    RecyclerView.Adapter<CoverProfitSetAdapter.ViewHolder>() {
    private val mInflater = LayoutInflater.from(mContext)

    var list: MutableList<CoverProfitBean>? = null
        private set
    private var isEdit = false

    /**
     * -1 means no field has gained focus yet, and the watcher ignores text changes until one has.
     */
    private var edtFocusPos = -1

    // 存放止盈率的sparseArray
    val rateArray = SparseArray<String>()

    /**
     * The same list instance is cleared and refilled, and rateArray is overwritten only for the
     * new indices 0..n-1.
     */
    fun setData(list: List<CoverProfitBean>?) {
        if (this.list == null) {
            this.list = ArrayList()
        } else {
            this.list?.clear()
        }
        if (list != null && list.isNotEmpty()) {
            for (i in list.indices) {
                this.list?.add(list[i])
                rateArray.put(i, list[i].takeProfitRate)
            }
        }
        this.notifyDataSetChanged()
    }

    fun updateEdit(boolean: Boolean) {
        isEdit = boolean
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = mInflater.inflate(R.layout.item_cover_profit_set, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return if (list == null) 0 else list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // TextWather问题
        val textWatch = holder.edt_rate.tag
        if (textWatch is EditTextWatcher) {
            holder.edt_rate.removeTextChangedListener(textWatch)
        }
        holder.edt_rate.clearFocus()

        // 处理列表item，获得止盈率
        val rateStr = if (position < rateArray.size()) {
            rateArray.get(position)
        } else {
            "0.013"
        }
        // 止盈率转为前端显式的百分比形式
        holder.edt_rate.setText(
            BigDecimal(rateStr)
                .multiply(BigDecimal("100"))
                .stripTrailingZeros().toPlainString()
        )
        holder.edt_rate.isEnabled = isEdit
        // 只有编辑的时候才显示线框
        if (isEdit) {
            // In edit mode, rates below 0.01 (1%) get the fb6120 stroke, and other rates get the
            // plain background.
            if (rateStr.toDouble() >= 0.01) {
                holder.layout_rate.setBackgroundResource(R.drawable.bg_corner_8_bg2_shape)
            } else {
                holder.layout_rate.setBackgroundResource(
                    R.drawable.bg_stroke_fb6120_corner_8_bg2_shape
                )
            }
        } else {
            holder.layout_rate.background = null
        }

        // 手动设置的止盈率
        val textWatcher = EditTextWatcher(holder.edt_rate, afterTextChanged = { _, s ->
            if (edtFocusPos == -1) return@EditTextWatcher
            // 如果当前输入框没有焦点，则不处理
            val num = s?.toString()?.trim()
            val rate = if (s != null && !num.isNullOrEmpty() && s.toString() != "."
            ) {
                // For example, input "2.5" is stored as "0.025". Empty input or a lone "." is
                // stored as "0".
                BigDecimal(s.toString())
                    .divide(BigDecimal("100"))
                    .stripTrailingZeros().toPlainString()
            } else {
                "0"
            }
            rateArray.put(edtFocusPos, rate)
            if (rate.toDouble() >= 0.01) {
                holder.layout_rate.setBackgroundResource(R.drawable.bg_stroke_07b53b_corner_8_bg2_shape)
            } else {
                holder.layout_rate.setBackgroundResource(R.drawable.bg_stroke_fb6120_corner_8_bg2_shape)
            }
        })
        // The watcher is attached only after setText, so the binding itself writes nothing into
        // rateArray.
        holder.edt_rate.addTextChangedListener(textWatcher)
        holder.edt_rate.tag = textWatcher

        // 输入框焦点改变,代表切换编辑
        holder.edt_rate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 获得编辑框焦点表示开始编辑
                edtFocusPos = position
            } else {
                val rate = rateArray.get(edtFocusPos)
                // On focus loss, the plain background is restored only when the stored rate is at
                // least 0.01, so lower rates keep the warning stroke.
                if (!rate.isNullOrEmpty() && rate.toDouble() >= 0.01) {
                    holder.layout_rate.setBackgroundResource(R.drawable.bg_corner_8_bg2_shape)
                }
            }
        }
        // 第n次止盈，position从0开始，多加5转为从5开始
        holder.tv_title.text =
            String.format(mContext.getString(R.string.cover_profit_time), (position + 5).toString())
    }


    open inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val tv_title: TextView = itemView.findViewById(R.id.tv_title)
        val edt_rate: EditText = itemView.findViewById(R.id.edt_rate)
        val layout_rate: LinearLayout = itemView.findViewById(R.id.layout_rate)
    }
}
