package com.elmevex.royalq.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextSwitcher
import android.widget.ViewSwitcher

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.elmevex.royalq.R

class AnnounceSwitcher : TextSwitcher, ViewSwitcher.ViewFactory {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The factory must be set before use, because TextSwitcher calls makeView twice here to
        // create its two children.
        setFactory(this)
    }

    override fun makeView(): View {
        return AppCompatTextView(context).apply {
            maxLines = 1
            textSize = 12f
            layoutParams = FrameLayout.LayoutParams(-1, -2).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            ContextCompat.getColor(context, R.color.text_3).let {
                setTextColor(it)
            }
        }
    }

}
