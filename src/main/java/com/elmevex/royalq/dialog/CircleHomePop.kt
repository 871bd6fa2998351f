/*
 * Shows a wrap-content popup with two actions. A tap closes the popup and reports the chosen
 * action to callback as an index: 0 for tv_scan and 1 for tv_create.
 */
package com.elmevex.royalq.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import com.elmevex.royalq.R

class CircleHomePop(val mContext: Context, val callback: (Int) -> Unit) : PopupWindow() {

    init {
        contentView = View.inflate(mContext, R.layout.pop_circle_add, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Outside touches close the popup; the transparent background drawable set below lets that
        // work on older platform versions as well.
        isOutsideTouchable = true
        isFocusable = true
        isTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val tvScan = contentView.findViewById<TextView>(R.id.tv_scan)
        val tvCreate = contentView.findViewById<TextView>(R.id.tv_create)

        tvScan.setOnClickListener {
            dismiss()
            callback.invoke(0)
        }
        tvCreate.setOnClickListener {
            dismiss()
            callback.invoke(1)
        }
    }
}
