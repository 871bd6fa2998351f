/*
 * A placeholder layout for empty screens. It inflates view_empty into itself and sets its icon,
 * message, colour and visibility from NimEmptyView attributes, with icon_no_news and com_text_4 as
 * defaults. The text can be changed later through setEmptyText or tvMessage.
 */
package com.elmevex.royalq.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elmevex.royalq.R

class EmptyView : LinearLayout {
    private var icon: Int = 0
    private var message: String? = null
    private var messageVisibility: Int = 0
    private var textColor: Int = 0
    var tvMessage: TextView? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    /**
     * The defaults are set first, so a view built in code with null attrs still gets the icon and
     * colour.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        icon = R.drawable.icon_no_news
        textColor = ContextCompat.getColor(context, R.color.com_text_4)
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.NimEmptyView)
            icon = typedArray.getResourceId(0, R.drawable.icon_no_news)
            message = typedArray.getString(1)
            // Indexes 0 to 3 read the styleable's attributes by position. messageVisibility is
            // applied as a View visibility, so its default of 0 means VISIBLE.
            messageVisibility = typedArray.getInt(2, 0)
            textColor = typedArray.getColor(3, ContextCompat.getColor(context, R.color.com_text_4))
            typedArray.recycle()
        }

        LayoutInflater.from(context).inflate(R.layout.view_empty, this, true)
        tvMessage = findViewById(R.id.tv_message)
        findViewById<ImageView>(R.id.iv_icon).setImageResource(icon)
        // Without a message attribute, the layout's own text stays.
        message?.let { findViewById<TextView>(R.id.tv_message).setText(message) }
        findViewById<TextView>(R.id.tv_message).setTextColor(textColor)
        findViewById<TextView>(R.id.tv_message).visibility = messageVisibility
    }

    fun setEmptyText(message: String) {
        tvMessage?.text = message
    }
}
