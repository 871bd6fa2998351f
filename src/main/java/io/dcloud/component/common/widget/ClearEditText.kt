/*
 * An EditText that shows a clear icon in its end drawable slot while it is focused and holds text,
 * and empties itself when that icon is tapped. Text and focus changes both go through
 * setClearIconVisible, and the touch handler hit-tests the same end slot.
 */
package io.dcloud.component.common.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import io.dcloud.component.R

class ClearEditText : EditText, TextWatcher, View.OnFocusChangeListener,
    View.OnTouchListener {
    constructor(context: Context) : super(context) {
        this.init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        this.init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.init()
    }

    /**
     * 初始化
     */
    private fun init() {
        // The view is its own text, focus and touch listener, so the icon follows its own edits,
        // focus and taps.
        this.addTextChangedListener(this)
        super.setOnFocusChangeListener(this)
        super.setOnTouchListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        // Edits made while unfocused leave the icon unchanged; onFocusChange sets it once focus
        // arrives.
        if (this.isFocused) {
            setClearIconVisible(text.length > 0)
        }
    }

    override fun afterTextChanged(s: Editable?) {}

    /**
     * 设置清除图标的显示与隐藏，调用setCompoundDrawablesRelativeWithIntrinsicBounds为EditText绘制上去
     */
    private fun setClearIconVisible(visible: Boolean) {
        // Relative slots are start, top, end, bottom, so index 2 is the end. Drawables are reset
        // only when visibility actually changes, and the other three slots are passed back
        // unchanged.
        if (visible && compoundDrawablesRelative[2] == null) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                compoundDrawablesRelative[0], compoundDrawablesRelative[1], context.resources.getDrawable(
                    R.drawable.ic_clear
                ), compoundDrawablesRelative[3]
            )
        } else if (!visible && compoundDrawablesRelative[2] != null) {
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                compoundDrawablesRelative[0], compoundDrawablesRelative[1], null, compoundDrawablesRelative[3]
            )
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            setClearIconVisible(text.length > 0)
        } else {
            // Losing focus always hides the icon, even if text remains.
            setClearIconVisible(false)
        }
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        val drawable = compoundDrawablesRelative[2] // 获取删除图片
        if (drawable != null && event != null) {
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // In RTL the end edge is on the left, so the hit zone starts at x = 0. In LTR,
                    // with width 400, paddingEnd 10 and a 48 px icon, a release at x >= 342
                    // counts.
                    if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                        if (event.x <= (paddingEnd + drawable.intrinsicWidth)) {
                            setText("")
                            // Clearing the text triggers onTextChanged, which hides the icon while
                            // the view is focused.
                            return true
                        }
                    } else if (layoutDirection == LAYOUT_DIRECTION_LTR) {
                        if (event.x >= width - paddingEnd - drawable.intrinsicWidth) {
                            setText("")
                            return true
                        }
                    }
                }
            }
        }
        return false
    }
}
