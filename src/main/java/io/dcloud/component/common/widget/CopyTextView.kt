/*
 * A RelativeLayout that inflates view_copy_text into itself and shows a label with an icon beside
 * it. Clicking anywhere on the view copies the label's current text to the clipboard and shows a
 * confirmation toast. Style attributes set the text, color, pixel size, alignment and icon.
 * setText updates the label and shows the icon only while the text is non-empty.
 */
package io.dcloud.component.common.widget

import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.R

class CopyTextView : RelativeLayout {

    private var toast: Toast? = null
    private var text: String? = null
    private var textColor = 0
    private var textSize = 0f
    private var copy_drawable = 0
    /**
     * Alignment code: 1 centers, 2 aligns to start, and any other value aligns to end.
     */
    private var text_gravity = 1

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
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.CopyTextView)
            text = array.getString(R.styleable.CopyTextView_DrawableText_text)
            textColor = array.getColor(
                R.styleable.CopyTextView_DrawableText_textColor,
                context.resources.getColor(R.color.color_666666)
            )
            /**
             * 文字大小，单位为px，默认12dp
             */
            textSize = array.getDimension(
                R.styleable.CopyTextView_DrawableText_textSize,
                SizeUtils.dp2px(12f).toFloat()
            )
            /**
             * 文本对齐方式
             * 1 居中，2 居左，其他居右
             */
            text_gravity = array.getInt(R.styleable.CopyTextView_DrawableText_gravity, 0)
            copy_drawable = array.getResourceId(
                R.styleable.CopyTextView_DrawableText_drawable,
                R.drawable.ic_copy
            )
            // All attribute values are read before the TypedArray is recycled.
            array.recycle()
        } else {
            // Without attrs the text stays null, so the setText call below hides the icon.
            textColor = context.resources.getColor(R.color.color_666666)
            textSize = SizeUtils.dp2px(12f).toFloat()
        }

        // Inflation must come before setText and every findViewById call, because tv_text and
        // iv_right only exist inside this layout.
        LayoutInflater.from(context).inflate(R.layout.view_copy_text, this, true)
        setText(text)
        findViewById<TextView>(R.id.tv_text).setTextColor(textColor)
        // getDimension already returns pixels, so applying the size as sp would scale it a second
        // time.
        findViewById<TextView>(R.id.tv_text).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        findViewById<ImageView>(R.id.iv_right).setImageResource(copy_drawable)
        // Without attrs, text_gravity keeps its initial value of 1 and the label is centered. With
        // attrs but no gravity attribute, the default 0 falls to the else branch and aligns to
        // end.
        when (text_gravity) {
            1 -> findViewById<TextView>(R.id.tv_text).gravity = Gravity.CENTER
            2 -> findViewById<TextView>(R.id.tv_text).gravity = Gravity.START
            else -> findViewById<TextView>(R.id.tv_text).gravity = Gravity.END
        }
        setOnClickListener {
            val cm: ClipboardManager =
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The text is read at click time, so later setText calls are reflected in what gets
            // copied.
            cm.setText(findViewById<TextView>(R.id.tv_text).text)
            Toast.makeText(context, context.getString(R.string.copy_success), Toast.LENGTH_SHORT)
                .show()
        }
    }

    fun setText(text: String?) {
        findViewById<TextView>(R.id.tv_text).text = text
        // A null or empty string hides the icon with GONE, which also frees its space in the
        // layout.
        if (text != null && text.isNotEmpty()) {
            findViewById<ImageView>(R.id.iv_right).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_right).visibility = View.GONE
        }
    }
}
