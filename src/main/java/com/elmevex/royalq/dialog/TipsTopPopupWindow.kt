/*
 * Builds a wrap-content popup from pop_tips_top that takes focus and closes when the user touches
 * outside it or taps its text view.
 */
package com.elmevex.royalq.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView

import com.elmevex.royalq.R

class TipsTopPopupWindow constructor(val mContext: Context): PopupWindow() {
    init {
        val view = View.inflate(mContext, R.layout.pop_tips_top, null)
        contentView = view
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT

        //设置外部是否可点击
        isOutsideTouchable = true
        //设置是否获得焦点
        isFocusable = true
        //设置是否可以触摸
        isTouchable = true
        //设置背景颜色
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Tapping the text is the in-popup way to close it.
        view.findViewById<TextView>(R.id.textView).setOnClickListener {
            dismiss()
        }
    }
}
