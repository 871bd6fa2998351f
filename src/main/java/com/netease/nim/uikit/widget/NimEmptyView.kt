/*
 * Shows an empty-state placeholder made of an icon above a message line. All of it is set up once
 * from the NimEmptyView XML attributes when the view is built, and setEmptyText changes only the
 * message afterwards.
 */
package com.netease.nim.uikit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.netease.nim.uikit.R

class NimEmptyView : LinearLayout {
    private var icon = 0
    private var message: String? = null
    /**
     * Passed straight to View.visibility, so the attribute's integer must be View.VISIBLE (0),
     * INVISIBLE (4) or GONE (8). The default 0 keeps the message shown, and a view built in code
     * also keeps 0.
     */
    private var messageVisibility = 0
    private var textColor = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    var tvMessage:TextView?=null

    private fun init(context: Context, attrs: AttributeSet?) {
        // The fallback values below apply when an attribute is missing. A view built in code gets
        // the same icon and text color fallbacks.
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.NimEmptyView)
            icon = array.getResourceId(R.styleable.NimEmptyView_empty_icon, R.drawable.icon_no_news)
            message = array.getString(R.styleable.NimEmptyView_empty_message)
            messageVisibility =
                array.getInt(R.styleable.NimEmptyView_empty_message_visibility, 0)
            textColor = array.getColor(
                R.styleable.NimEmptyView_empty_textColor,
                ContextCompat.getColor(context, R.color.com_text_4)
            )
            array.recycle()
        } else {
            icon = R.drawable.icon_no_news
            textColor = ContextCompat.getColor(context, R.color.com_text_4)
        }
        LayoutInflater.from(context)
            .inflate(R.layout.nim_view_empty, this, true)
        // Kept in a field so setEmptyText can reach the same TextView that init styles below.
        tvMessage = findViewById(R.id.tv_message)
        findViewById<ImageView>(R.id.iv_icon).setImageResource(icon)
        // With no empty_message, the layout's own text in tv_message is left as it is.
        if (message != null) {
            findViewById<TextView>(R.id.tv_message).setText(message)
        }
        findViewById<TextView>(R.id.tv_message).setTextColor(textColor)
        findViewById<TextView>(R.id.tv_message).visibility = messageVisibility
    }

    /**
     * Replaces only the text; the color and visibility set in init stay, so a message hidden by
     * empty_message_visibility stays hidden.
     */
    fun setEmptyText(message: String) {
        if (tvMessage !=null){
            tvMessage?.text = message
        }
    }
}
