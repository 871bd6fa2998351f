/*
 * Lays out a row of single-character EditText boxes for entering a code, six by default,
 * configured from XML attributes in the constructor. Typing into a box triggers afterTextChanged,
 * which calls focus() to move focus and the cursor to the first empty box. Once every box holds a
 * character, reading result joins the characters and passes them to onCodeFinishListener. A delete
 * key press runs backFocus, which clears the last filled box, and any box that gains focus is
 * redirected to the first empty one. The boxes are built only in init, so changing the public
 * properties later does not rebuild them.
 */
package io.dcloud.component.common.widget

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.component.R

class VerificationCodeView(context: Context, attrs: AttributeSet) :
    LinearLayout(context, attrs), TextWatcher, View.OnKeyListener,
    View.OnFocusChangeListener {
    /**
     * When null, the joined code is still built but not reported.
     */
    var onCodeFinishListener: OnCodeFinishListener? = null
    /**
     * Number of boxes; backFocus and result index children from 0 up to this value, so it must
     * equal the child count created in initView.
     */
    @get:JvmName("getmEtNumber") @set:JvmName("setmEtNumber")
    var mEtNumber:Int = 0
    @get:JvmName("getmEtInputType") @set:JvmName("setmEtInputType")
    var mEtInputType = VCInputType.NUMBER
    @get:JvmName("getmEtWidth") @set:JvmName("setmEtWidth")
    var mEtWidth:Int = 0
    @get:JvmName("getmEtTextColor") @set:JvmName("setmEtTextColor")
    var mEtTextColor:Int = 0
    @get:JvmName("getmEtTextSize") @set:JvmName("setmEtTextSize")
    var mEtTextSize:Float = 0F
    @get:JvmName("getmEtTextBg") @set:JvmName("setmEtTextBg")
    var mEtTextBg:Int = 0
    @get:JvmName("getmCursorDrawable") @set:JvmName("setmCursorDrawable")
    var mCursorDrawable:Int = 0

    /**
     * Passed straight as each box's height, so the WRAP_CONTENT default of -2 makes each box wrap
     * its content.
     */
    private var mEtHeight =0
    /**
     * Gap placed before every box except the first. The fallback of 14 given to
     * getDimensionPixelSize is in raw pixels, not dp.
     */
    private var mEtMargin = 14
    private var mContext: Context = context

    enum class VCInputType {
        NUMBER, NUMBERPASSWORD, TEXT, TEXTPASSWORD
    }

    /**
     * Time at which backFocus last cleared a box; delete presses within 100 ms of it clear
     * nothing.
     */
    private var endTime: Long = 0


    init {
        mContext = context
        mEtMargin = 14
        //获取属性
        val ta = context.obtainStyledAttributes(attrs, R.styleable.vericationCodeView)
        mEtNumber = ta.getInteger(R.styleable.vericationCodeView_vcv_et_number, 6)
        // The attribute is read as an ordinal, so its value must be 0 to 3 in enum order; any
        // other index makes the values() lookup throw.
        val inputTypeValue =
            ta.getInt(R.styleable.vericationCodeView_vcv_et_inputType, VCInputType.NUMBER.ordinal)
        //获取输入类型
        mEtInputType = VCInputType.values()[inputTypeValue]
        mEtWidth = ta.getDimensionPixelSize(R.styleable.vericationCodeView_vcv_et_width,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        mEtHeight = ta.getDimensionPixelSize(R.styleable.vericationCodeView_vcv_et_height,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        mEtMargin = ta.getDimensionPixelSize(R.styleable.vericationCodeView_vcv_et_margin,
            14)
        mEtTextColor = ta.getColor(R.styleable.vericationCodeView_vcv_et_text_color, Color.BLACK)
        // The 16sp default is converted to pixels and truncated to a whole number, matching the
        // COMPLEX_UNIT_PX unit used when the boxes are styled.
        mEtTextSize = ta.getDimensionPixelSize(R.styleable.vericationCodeView_vcv_et_text_size,
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, context.resources.displayMetrics).toInt())
            .toFloat()
        mEtTextBg = ta.getResourceId(R.styleable.vericationCodeView_vcv_et_bg,
            R.drawable.bg_stroke_corner_4_fc4a5b_shape)
        mCursorDrawable =
            ta.getResourceId(R.styleable.vericationCodeView_vcv_et_cursor, R.drawable.et_cursor)
        ta.recycle()
        initView()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * 初始化控件
     */
    private fun initView() {
        //清空子View
        removeAllViews()
        // With a count of zero or less, no boxes are added.
        if (mEtNumber > 0) {
            //添加EditText
            for (i in 0 until mEtNumber) {
                val editText = EditText(mContext)
                initEditText(editText, i)
                addView(editText)
                //获取第一个焦点
                if (i == 0) {
                    editText.isFocusable = true
                }
            }
        }
    }



    private fun initEditText(et: EditText, i: Int) {
        //设置参数,权重为1,宽度设置为0
        val editTextParam = LayoutParams(0, mEtHeight)
        editTextParam.weight = 1f
        //设置外边距
        if (i == 0) {
            editTextParam.marginStart = 0
        } else {
            editTextParam.marginStart = mEtMargin
        }
        editTextParam.gravity = Gravity.CENTER
        et.layoutParams = editTextParam
        et.gravity = Gravity.CENTER
        // Each box's id equals its index in the row.
        et.id = i
        et.isCursorVisible = true
        et.maxEms = 1
        et.setTextColor(mEtTextColor)
        et.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEtTextSize)
        et.maxLines = 1
        // Limits each box to one character, which focus() relies on to advance after every
        // keystroke.
        et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(1))
        //设置输入类型
        when (mEtInputType) {
            VCInputType.NUMBER -> et.inputType = InputType.TYPE_CLASS_NUMBER
            VCInputType.NUMBERPASSWORD -> et.inputType =
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            VCInputType.TEXT -> et.inputType = InputType.TYPE_CLASS_TEXT
            VCInputType.TEXTPASSWORD -> et.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        et.setPadding(0, 0, 0, 0)
        et.setOnKeyListener(this)
        //设置背景
        et.setBackgroundResource(mEtTextBg)
        //设置光标
        try {
            // Sets TextView's private cursor resource field by reflection. If the field is missing
            // or inaccessible, the exception is swallowed and the platform cursor stays.
            val mCursorDrawableResField =
                TextView::class.java.getDeclaredField("mCursorDrawableRes")
            mCursorDrawableResField.isAccessible = true
            mCursorDrawableResField[et] = mCursorDrawable
        } catch (e: Exception) {
        }
        et.addTextChangedListener(this)
        et.setOnFocusChangeListener(this)
        et.setOnKeyListener(this)
    }

    override fun afterTextChanged(s: Editable) {
        // Only non-empty edits move focus; clearing a box leaves focus where backFocus put it.
        if (s.isNotEmpty()) {
            focus()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * onKey fires for both key down and key up; only key down clears a box. The 100 ms window in
     * backFocus limits how fast boxes are cleared.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
            backFocus()
        }
        // Returning false lets the EditText still run its own handling of the key.
        return false
    }

    /**
     * Only the boxes are toggled; super is not called, so the container's own enabled state does
     * not change.
     */
    override fun setEnabled(enabled: Boolean) {
        val childCount = childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                getChildAt(i).isEnabled = enabled
            }
        }
    }

    /**
     * 向前删除数据
     */
    private fun backFocus() {
        val now = System.currentTimeMillis()
        // Scans from the last box backwards and acts only on the last filled one. For example,
        // with "1","2","" the box holding "2" is cleared and focused. A press inside the 100 ms
        // window still returns here, so no earlier box is cleared instead.
        for (i in mEtNumber - 1 downTo 0) {
            val et = getChildAt(i) as EditText
            if (et.text.isNotEmpty()) {
                if (now - endTime > 100) {
                    et.setText("")
                    endTime = now
                    et.isCursorVisible = true
                    et.requestFocus()
                }
                return
            }
        }
    }

    /**
     * 自动聚焦
     */
    private fun focus() {
        var allFull = true
        val childCount = childCount
        if (childCount > 0) {
            // Filled boxes before the first empty one lose their cursor; the first empty box gets
            // the cursor and focus, and the scan stops there.
            for (i in 0 until childCount) {
                val et = getChildAt(i) as EditText
                if (et.text.isEmpty()) {
                    allFull = false
                    //显示光标
                    et.isCursorVisible = true
                    //请求焦点
                    et.requestFocus()
                    break
                } else {
                    //隐藏光标
                    et.isCursorVisible = false
                }
            }
        }
        //是否都为全满
        if (allFull) {
            val et = getChildAt(mEtNumber - 1) as EditText
            if (et.text.isNotEmpty()) {
                // Evaluated only for its side effect: the getter below reports the code to the
                // listener.
                result
            }
        }
    }

    /**
     * 输入完毕回调
     */
    val result: String
        get() {
            // Every read of this property calls onComplete, not only the read in focus(). For
            // example, boxes holding 1 to 6 give "123456".
            val sb = StringBuilder()
            for (i in 0 until mEtNumber) {
                val et = getChildAt(i) as EditText
                sb.append(et.text)
            }
            if (null != onCodeFinishListener) {
                onCodeFinishListener!!.onComplete(sb.toString())
            }
            return sb.toString()
        }

    /**
     * 输入完毕监听接口
     */
    interface OnCodeFinishListener {
        fun onComplete(content: String?)
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) { //有焦点的时候自动跳转对应的框
        // A tap on any box is redirected to the first empty box; when all boxes are full, gaining
        // focus reports the code again through result.
        if (hasFocus) {
            focus()
        }
    }
}
