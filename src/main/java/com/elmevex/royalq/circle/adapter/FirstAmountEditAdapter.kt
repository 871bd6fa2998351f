/*
 * Shows an editable list of quote-asset amounts in a RecyclerView, one row per QuoteOptionBean,
 * and writes each typed value back into the bean for that row. setData must be called before any
 * bind, since onBindViewHolder dereferences the list with !!. Each bind sets a decimal input
 * filter, a text watcher kept in the EditText's tag so onViewDetachedFromWindow can remove it, and
 * a focus listener that records the focused row in edtFocusPos. The row background follows
 * isFirstAmountError, which compares the amount with a minimum notional from ExchangeInfo. The
 * help and delete icons pass the row's quote to OnItemClickListener.
 */
package com.elmevex.royalq.circle.adapter

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.QuoteOptionBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.DecimalValueFilter
import com.elmevex.royalq.widget.EditTextWatcher

import io.dcloud.baselib.util.OtherUtils

import java.math.BigDecimal

class FirstAmountEditAdapter(val exchange: String, val mContext: Context) :
    RecyclerView.Adapter<FirstAmountEditAdapter.ViewHolder>() {

    private val mInflater = LayoutInflater.from(mContext)

    private var list: ArrayList<QuoteOptionBean>? = null


    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Stays -1 until some row gains focus, and the watcher ignores text changes while it is -1, so
     * the setText calls made during binding do not rewrite beans before the user has touched a
     * field.
     */
    private var edtFocusPos: Int = -1

    fun setData(list: ArrayList<QuoteOptionBean>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_first_amount_edit, parent, false)
        return ViewHolder(view)
    }

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        super.onViewAttachedToWindow(holder)
        // When the last focused row is re-attached, its cursor is moved to the end of the current
        // text.
        if (edtFocusPos == holder.adapterPosition) {
            holder.itemView.findViewById<EditText>(R.id.edt_first_amount)
                .setSelection(
                    holder.itemView.findViewById<EditText>(R.id.edt_first_amount).text.length
                )
        }
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // The tag holds the watcher added by the latest bind, and removing it stops a recycled
        // view from writing edits into the bean of the row it used to show.
        if (holder.itemView.findViewById<EditText>(R.id.edt_first_amount).tag is EditTextWatcher) {
            holder.itemView.findViewById<EditText>(R.id.edt_first_amount).removeTextChangedListener(
                holder.itemView.findViewById<EditText>(R.id.edt_first_amount).tag as EditTextWatcher
            )
        }
        holder.itemView.findViewById<EditText>(R.id.edt_first_amount).clearFocus()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list!![position]

        val digits =
            ExchangeInfo.getInstance().getMinNotionalDigits(exchange, bean.quote)

        holder.itemView.findViewById<EditText>(R.id.edt_first_amount).inputType =
            InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL

        // Assigning this array replaces any filters declared in the layout, leaving only the
        // DecimalValueFilter configured with this exchange and quote's digits.
        holder.itemView.findViewById<EditText>(R.id.edt_first_amount)
            .filters =
            arrayOf<InputFilter>(DecimalValueFilter().setDigits(digits))

        holder.itemView.findViewById<TextView>(R.id.tv_quote_asset).text = bean.quote

        holder.itemView.findViewById<TextView>(R.id.tv_asset).text = bean.quote

        holder.itemView.findViewById<EditText>(R.id.edt_first_amount).setText(
            bean.firstAmount
        )


        val quoteIconResId = AppUtil.getQuoteIconResId(bean.quote)
        if (quoteIconResId != null) {
            holder.itemView.findViewById<ImageView>(R.id.iv_icon)
                .setImageResource(quoteIconResId)
        } else {
            holder.itemView.findViewById<ImageView>(R.id.iv_icon).setImageDrawable(null)
        }


        // With a single row the delete icon is made INVISIBLE rather than GONE, so the layout
        // keeps its space and the user cannot remove the last entry.
        if (list!!.size > 1) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_delete).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.iv_delete).visibility =
                View.INVISIBLE
        }

        if (isFirstAmountError(bean.firstAmount, bean.quote)) {
            holder.itemView.findViewById<LinearLayout>(R.id.layout_first_amount)
                .setBackgroundResource(
                    R.drawable.bg_stroke_fb6120_corner_8_bg2_shape
                )
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.layout_first_amount)
                .setBackgroundResource(
                    R.drawable.bg_corner_8_bg2_shape
                )
        }


        // The second lambda argument is the new text, and the callback reads the adapter-wide
        // edtFocusPos, not this row's focus state.
        val textWatcher = EditTextWatcher(
            holder.itemView.findViewById<EditText>(R.id.edt_first_amount)
        ) { _, p1 ->
            if (edtFocusPos!=-1) {
                val trim = p1?.toString()?.trim()
                // Blank, whitespace-only or "." input is stored as "0". Otherwise the text is
                // normalised, so "1.500" becomes "1.5" and "5." becomes "5".
                val newAmount =
                    if (trim.isNullOrEmpty() || p1?.toString() == ".") "0" else BigDecimal(p1!!.toString()).stripTrailingZeros()
                        .toPlainString()
                // Writes through the position captured at bind time, which stays correct only
                // because deletions call notifyDataSetChanged and rebind every row.
                list!![position].apply {
                    this.firstAmount = newAmount
                }
                // While typing, a valid amount gets the accent stroke drawable, and the focus
                // listener below swaps it back to the plain drawable on focus loss.
                if (isFirstAmountError(newAmount, bean.quote)) {
                    holder.itemView.findViewById<LinearLayout>(R.id.layout_first_amount)
                        .setBackgroundResource(
                            R.drawable.bg_stroke_fb6120_corner_8_bg2_shape
                        )
                } else {
                    holder.itemView.findViewById<LinearLayout>(R.id.layout_first_amount)
                        .setBackgroundResource(
                            R.drawable.bg_stroke_07b53b_corner_8_bg2_shape
                        )
                }
            }
        }

        holder.itemView.findViewById<EditText>(R.id.edt_first_amount)
            .addTextChangedListener(textWatcher)

        holder.itemView.findViewById<EditText>(R.id.edt_first_amount).tag = textWatcher


        holder.itemView.findViewById<EditText>(R.id.edt_first_amount)
            .onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                edtFocusPos = position
            } else {
                // The check reads bean.firstAmount, which is the same object the watcher updated,
                // so it sees the last typed value. An amount in error keeps its error stroke after
                // focus leaves.
                if (!isFirstAmountError(
                        bean.firstAmount,
                        bean.quote
                    )
                ) {
                    holder.itemView.findViewById<LinearLayout>(R.id.layout_first_amount)
                        .setBackgroundResource(
                            R.drawable.bg_corner_8_bg2_shape
                        )
                }
            }
        }

        holder.itemView.findViewById<AppCompatImageView>(R.id.iv_doubt).setOnClickListener {

            // OtherUtils.isFastClick drops rapid repeat taps, so one tap cannot delete two rows or
            // fire the help callback twice.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            onItemClickListener?.onDoubtClick(bean.quote)
        }

        holder.itemView.findViewById<AppCompatImageView>(R.id.iv_delete).setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Removes the row at its bind-time position. The full refresh that follows rebinds
            // every row, which updates positions, delete-icon visibility and dividers.
            list!!.removeAt(position)

            onItemClickListener?.onItemDelete(bean.quote)

            notifyDataSetChanged()
        }

        // Only the last row hides its divider, using GONE.
        if (position < list!!.size - 1) {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<View>(R.id.divider).visibility = View.GONE
        }
    }




    private fun isFirstAmountError(firstAmount: String?, quote: String): Boolean {
        var amountStr =
            ExchangeInfo.getInstance().getQuoteMinNotional("binance", quote) ?: ""
        if (amountStr.isEmpty()) {
            amountStr = OtherUtils.stripTrailingZeros(
                ExchangeInfo.getInstance().getQuoteMinNotional(
                    exchange,
                    quote
                )
            ) ?: "0"
        }
        if (firstAmount.isNullOrEmpty() || firstAmount.toDouble() < amountStr.toDouble()) {
            return true
        }
        return false
    }


    override fun getItemCount(): Int {
        // Reports zero rows until setData supplies a list.
        return list?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    /**
     * Both callbacks receive the row's quote string rather than its position. onItemDelete runs
     * after the bean has already been removed from the list.
     */
    interface OnItemClickListener {
        fun onDoubtClick(quote: String)
        fun onItemDelete(quote: String)
    }
}
