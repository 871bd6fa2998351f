/*
 * Builds a title bar from a fixed layout holding a return icon, an optional left label, a title, a
 * right label, a right icon and a bottom line. Every constructor routes to init, which reads the
 * TitleBar attributes or falls back to hard-coded defaults, inflates the layout into this view and
 * styles each child once. Later changes go through the public setters, which look the child views
 * up again by id and never touch the fields, so the fields describe only the initial state. Clicks
 * on the return icon, the right label and the right icon go to whichever listener is registered at
 * the moment of the click.
 */
package com.netease.nim.uikit.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.R

/**
 * 带返回按钮的标题栏
 */
class NimTitleBar : LinearLayout {
    private var leftDrawable = 0
    /**
     * 0 means no right icon, and init then hides iv_right.
     */
    private var rightDrawable = 0
    private var title: String? = null
    private var leftText: String? = null
    private var rightText: String? = null
    private var titleColor = 0
    private var leftTextColor = 0
    private var rightTextColor = 0
    /**
     * Text sizes are held in pixels, as returned by TypedArray.getDimension.
     */
    private var titleSize = 0f
    private var leftTextSize = 0f
    private var rightTextSize = 0f
    /**
     * The three listeners may be set before or after init: the click handlers read these fields
     * when a click happens, and a null field makes the click do nothing.
     */
    private var onLeftClickListener: OnLeftClickListener? = null
    private var onRightClickListener: OnRightTextClickListener? = null
    private var onRightIconClickListener: OnRightIconClickListener? = null
    private var bottomLineColor = 0
    /**
     * Passed straight to View.visibility, so 0 (VISIBLE) is the default and 4 or 8 hide the line.
     */
    private var bottomLineVisibility = 0

    fun setOnLeftClickListener(listener: OnLeftClickListener) {
        this.onLeftClickListener = listener
    }

    fun setOnRightClickListener(listener: OnRightTextClickListener) {
        this.onRightClickListener = listener
    }

    fun setOnRightIconClickListener(listener: OnRightIconClickListener) {
        this.onRightIconClickListener = listener
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Colors fall back to text_2 for all three labels and to line_1 for the bottom line. The
        // size fallbacks are 16 for the title and left label and 14 for the right label, converted
        // by SizeUtils.dp2px.
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
            leftDrawable =
                array.getResourceId(R.styleable.TitleBar_leftDrawable, R.drawable.ic_return)
            rightDrawable = array.getResourceId(R.styleable.TitleBar_rightDrawable, 0)
            title = array.getString(R.styleable.TitleBar_title)
            leftText = array.getString(R.styleable.TitleBar_leftText)
            rightText = array.getString(R.styleable.TitleBar_rightText)
            titleColor = array.getColor(
                R.styleable.TitleBar_titleColor,
                context.resources.getColor(R.color.text_2)
            )
            leftTextColor = array.getColor(
                R.styleable.TitleBar_leftTextColor,
                context.resources.getColor(R.color.text_2)
            )
            rightTextColor = array.getColor(
                R.styleable.TitleBar_rightTextColor,
                context.resources.getColor(R.color.text_2)
            )
            titleSize = array.getDimension(R.styleable.TitleBar_titleSize, SizeUtils.dp2px(16f).toFloat())
            leftTextSize =
                array.getDimension(R.styleable.TitleBar_leftTextSize, SizeUtils.dp2px(16f).toFloat())
            rightTextSize =
                array.getDimension(R.styleable.TitleBar_rightTextSize, SizeUtils.dp2px(14f).toFloat())
            bottomLineColor = array.getColor(
                R.styleable.TitleBar_bottomLineColor,
                context.resources.getColor(R.color.line_1)
            )
            bottomLineVisibility = array.getInt(R.styleable.TitleBar_bottomLineVisibility, 0)
            // Recycling hands the TypedArray back for reuse, so every value must be read before
            // this call.
            array.recycle()
        } else {
            leftDrawable = R.drawable.ic_return
            titleColor = context.resources.getColor(R.color.text_2)
            leftTextColor = context.resources.getColor(R.color.text_2)
            rightTextColor = context.resources.getColor(R.color.text_2)
            titleSize = SizeUtils.dp2px(16f).toFloat()
            leftTextSize = SizeUtils.dp2px(16f).toFloat()
            rightTextSize = SizeUtils.dp2px(14f).toFloat()
            bottomLineColor = context.resources.getColor(R.color.line_1)
        }
        LayoutInflater.from(context)
            .inflate(R.layout.view_title_bar, this, true)
        // Falls back to ic_return when attrs are absent or omit leftDrawable.
        findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_return).setImageResource(leftDrawable)
        if (title != null) {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_title).text = title
        }
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_title).setTextColor(titleColor)
        // COMPLEX_UNIT_PX is used because titleSize is already in pixels, and the default SP unit
        // would scale it a second time.
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_title).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            titleSize
        )
        // The left label is shown only when leftText was given; otherwise it is GONE and takes no
        // space.
        if (leftText != null) {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_left).visibility = VISIBLE
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_left).text = leftText
        } else {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_left).visibility = GONE
        }
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_left).setTextColor(leftTextColor)
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_left).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            leftTextSize
        )
        // Same rule as the left label; setRightText(String) can later show or hide it again.
        if (rightText != null) {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).visibility = VISIBLE
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).text = rightText
        } else {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).visibility = GONE
        }
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).setTextColor(rightTextColor)
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            rightTextSize
        )
        // A right icon appears only for a non-zero rightDrawable resource; setRightDrawable and
        // setRightIconVisibility can change this later.
        if (rightDrawable != 0) {
            findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).visibility = VISIBLE
            findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).setImageResource(rightDrawable)
        } else {
            findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).visibility = GONE
        }
        findViewById<View>(com.netease.nim.uikit.R.id.bottom_line).setBackgroundColor(bottomLineColor)
        findViewById<View>(com.netease.nim.uikit.R.id.bottom_line).visibility = bottomLineVisibility
        // Only iv_return, tv_right and iv_right get click handlers here; the title and tv_left do
        // not react to clicks.
        findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_return).setOnClickListener {
            if (onLeftClickListener != null) onLeftClickListener!!.onLeftClick()
        }
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).setOnClickListener {
            if (onRightClickListener != null) onRightClickListener!!.onRightTextClick()
        }
        findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).setOnClickListener {
            if (onRightIconClickListener != null) onRightIconClickListener!!.onRightIconClick()
        }
    }

    /**
     * Overrides whatever title came from the XML attribute.
     */
    fun setTitle(resId: Int) {
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_title).setText(resId)
    }

    fun setTitle(text: String) {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_title).text = text
    }

    /**
     * Changes only the text: if tv_left was hidden because no leftText was given, it stays GONE.
     */
    fun setLeftText(resId: Int) {
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_left).setText(resId)
    }

    fun setLeftText(text: String) {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_left).text = text
    }

    /**
     * Unlike setRightText(String), this overload leaves visibility alone, so a right label hidden
     * in init stays hidden.
     */
    fun setRightText(resId: Int) {
        findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).setText(resId)
    }

    /**
     * An empty string hides the label and leaves its previous text in place. Any other string
     * replaces the text and makes the label visible, so setRightText("Save") shows a label that
     * init had hidden.
     */
    fun setRightText(text: String) {
        if (text.isEmpty()) {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).visibility = GONE
        } else {
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).text = text
            findViewById<AppCompatTextView>(com.netease.nim.uikit.R.id.tv_right).visibility = VISIBLE
        }
    }

    /**
     * Replaces the return icon image; its click handling stays the same.
     */
    fun setLeftDrawable(resId: Int) {
        findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_return).setImageResource(resId)
    }

    /**
     * Sets the selected state of iv_right, and isRightSelected reads the same flag back; nothing
     * in this class changes it on click.
     */
    fun setRightSelected(selected: Boolean) {
        findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).isSelected = selected
    }

    fun isRightSelected(): Boolean {
        return findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).isSelected
    }

    /**
     * Always makes the icon visible, even if init hid it for a zero rightDrawable.
     */
    fun setRightDrawable(resId: Int) {
        findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).setImageResource(resId)
        findViewById<ImageView>(com.netease.nim.uikit.R.id.iv_right).visibility = VISIBLE
    }

    /**
     * True shows the right icon; false removes it from the layout with GONE rather than INVISIBLE.
     */
    fun setRightIconVisibility(visibility: Boolean) {
        val view = findViewById<ImageView?>(com.netease.nim.uikit.R.id.iv_right)
        view?.visibility = if (visibility) View.VISIBLE else View.GONE
    }

    /**
     * Callback for taps on the return icon iv_return.
     */
    interface OnLeftClickListener {
        fun onLeftClick()
    }

    interface OnRightTextClickListener {
        fun onRightTextClick()
    }

    interface OnRightIconClickListener {
        fun onRightIconClick()
    }
}
