/*
 * Builds a title bar by inflating view_title_bar into this LinearLayout. It styles the title, the
 * left and right texts, the return and right icons and the bottom line from XML attributes.
 * Construction runs initView once: it copies the attributes into private fields, inflates the
 * layout, and then applies those fields to the child views. Clicks on the return icon, the right
 * text and the right icon are forwarded to optional listener interfaces. The public setters
 * afterwards change the child views directly and mostly leave the stored fields as they were.
 */
package io.dcloud.component.common.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.R
import kotlinx.android.synthetic.main.view_title_bar.view.*

class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var  leftText:String? = null
    private var rightText:String?=null
    private var rightDrawable:Int = 0
    private var leftDrawable:Int = 0
    // Both accessors are renamed to title on the JVM so that they do not clash with the explicit
    // getTitle() and setTitle(String) below. The getter returns this stored field, not the
    // TextView text: after setTitle("A") the property still holds its earlier value, while
    // getTitle() returns "A".
    var title:String? = null
        @JvmName("title") get
        // The safe call is needed because initView assigns title from the attributes before the
        // layout is inflated, when tv_title does not exist yet; the text is applied again after
        // inflation.
        @JvmName("title") set(value) { field = value; tv_title?.text = value }
    private var titleColor:Int = 0
    private var leftTextColor:Int = 0
    private var rightTextColor:Int = 0
    private var titleSize:Float= 0f
    private var leftTextSize:Float = 0f
    private var rightTextSize:Float = 0f
    private var bottomLineColor :Int = 0
    // Holds a raw View visibility constant that is passed unchanged to bottom_line, so the
    // attribute's values must match View.VISIBLE, INVISIBLE or GONE.
    private var bottomLineVisibility:Int = 0

    private var onLeftClickListener: OnLeftClickListener? = null
    private var onRightClickListener:OnRightTextClickListener? = null
    private var onRightIconClickListener: OnRightIconClickListener? = null
    init {
        initView(context,attrs)
    }

    /**
     * 左侧返回图标点击
     */
    fun setOnLeftClickListener(listener: OnLeftClickListener) {
        onLeftClickListener = listener
    }

    /**
     * 右侧文字点击
     */
    fun setOnRightClickListener(listener: OnRightTextClickListener) {
        onRightClickListener = listener
    }

    /**
     * 右侧图标点击
     */
    fun setOnRightIconClickListener(listener: OnRightIconClickListener) {
        onRightIconClickListener = listener
    }

    /**
     * 初始化布局显示
     */
    private fun initView(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
            // An unset leftDrawable falls back to ic_return, while rightDrawable falls back to 0,
            // which later hides the right icon.
            leftDrawable = typedArray.getResourceId(
                R.styleable.TitleBar_leftDrawable,
                R.drawable.ic_return
            )
            rightDrawable = typedArray.getResourceId(R.styleable.TitleBar_rightDrawable, 0)

            title = typedArray.getString(R.styleable.TitleBar_title)
            leftText = typedArray.getString(R.styleable.TitleBar_leftText)
            rightText = typedArray.getString(R.styleable.TitleBar_rightText)

            titleColor = typedArray.getColor(
                R.styleable.TitleBar_titleColor,
                context.resources.getColor(R.color.text_2)
            )
            leftTextColor = typedArray.getColor(
                R.styleable.TitleBar_leftTextColor,
                context.resources.getColor(R.color.text_2)
            )
            rightTextColor = typedArray.getColor(
                R.styleable.TitleBar_rightTextColor,
                context.resources.getColor(R.color.text_2)
            )

            // getDimension already yields pixels, which is why these sizes are applied with
            // COMPLEX_UNIT_PX. The title and left text default to SizeUtils.dp2px(16F) and the
            // right text to SizeUtils.dp2px(14F).
            titleSize = typedArray.getDimension(R.styleable.TitleBar_titleSize, SizeUtils.dp2px(16F).toFloat())
            leftTextSize = typedArray.getDimension(R.styleable.TitleBar_leftTextSize, SizeUtils.dp2px(16F).toFloat())
            rightTextSize = typedArray.getDimension(R.styleable.TitleBar_rightTextSize, SizeUtils.dp2px(14F).toFloat())

            bottomLineColor = typedArray.getColor(R.styleable.TitleBar_bottomLineColor, context.resources.getColor(R.color.line_1))
            bottomLineVisibility = typedArray.getInt(R.styleable.TitleBar_bottomLineVisibility, View.VISIBLE)
            typedArray.recycle()
        }

        // Attaching to this view makes the layout's children reachable through the synthetic
        // properties used from here on; none of them can be touched before this call.
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true)
        iv_return.setImageResource(leftDrawable)
        if (title!=null){
            tv_title.text =title
        }
        tv_title.setTextColor(titleColor)
        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize)
        // A missing text hides the view with GONE so it takes no room; the same rule applies to
        // the right text and to a right drawable of 0.
        if (leftText!=null) {
            tv_left.visibility = VISIBLE
            tv_left.text = leftText
        } else {
            tv_left.visibility = GONE
        }
        tv_left.setTextColor(leftTextColor)
        tv_left.setTextSize(TypedValue.COMPLEX_UNIT_PX, leftTextSize)
        if (rightText!=null) {
            tv_right.visibility = VISIBLE
            tv_right.text = rightText
        } else {
            tv_right.visibility = GONE
        }
        tv_right.setTextColor(rightTextColor)
        tv_right.setTextSize(TypedValue.COMPLEX_UNIT_PX, rightTextSize)
        if (rightDrawable!=0) {
            iv_right.visibility = VISIBLE
            iv_right.setImageResource(rightDrawable)
        } else {
            iv_right.visibility = GONE
        }

        bottom_line.setBackgroundColor(bottomLineColor)
        bottom_line.visibility = bottomLineVisibility


        // Only the return icon reports left clicks; tv_left has no listener. Each lambda reads its
        // listener field at click time, so a listener set after construction still receives
        // events, and a null field makes the click do nothing.
        iv_return.setOnClickListener {
            onLeftClickListener?.onLeftClick()
        }
        tv_right.setOnClickListener {
            onRightClickListener?.onRightTextClick()
        }

        iv_right.setOnClickListener {
            onRightIconClickListener?.onRightIconClick()
        }
    }

    fun setTitle(resId: Int) {
        tv_title.setText(resId)
    }

    fun setTitle(text: String) {
        tv_title.text = text
    }

    // Reads the displayed text, so it reflects setTitle calls, unlike the title property.
    fun getTitle():String? = tv_title?.text?.toString()

    // Shows the left text even when it was hidden because no leftText attribute was given.
    fun setLeftText(resId: Int) {
        tv_left.setText(resId)
        tv_left.visibility = VISIBLE
    }

    fun setLeftText(text: String) {
        tv_left.text = text
        tv_left.visibility = VISIBLE
    }

    // Unlike the String overload, this leaves visibility alone, so a right text hidden at
    // construction stays hidden.
    fun setRightText(resId: Int) {
        tv_right.setText(resId)
    }

    fun setRightText(text: String) {
         // An empty string hides the view but keeps its old content; for example, setRightText("")
         // after "Save" leaves "Save" in the hidden view.
         if (text.isNotEmpty()) {
            tv_right.text = text
             tv_right.visibility = VISIBLE
        }else {
             tv_right.visibility = GONE
        }


    }


    fun setLeftDrawable(resId: Int) {
        iv_return.setImageResource(resId)
    }

    fun setRightSelected(selected: Boolean) {
        iv_right.isSelected = selected
    }

    fun isRightSelected() = iv_right.isSelected

    // Shows the icon even if it was hidden at construction because rightDrawable was 0.
    fun setRightDrawable(resId: Int) {
        iv_right.visibility=VISIBLE
        iv_right.setImageResource(resId)
    }

    fun setRightIconVisibility(visibility: Boolean) {
        iv_right?.visibility = if (visibility) View.VISIBLE else View.GONE
    }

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
