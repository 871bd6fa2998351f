/*
 * Provides a search field with a clear icon and a button beside it, configured once from the
 * NimTitleSearchView attributes. init inflates the layout and applies the hint, button text,
 * backgrounds and button color. It then attaches a TextWatcher that, on every edit, toggles the
 * clear icon and the button's enabled state and passes the full current text to the registered
 * OnSearchListener. Tapping the clear icon empties the field, which runs the same watcher path.
 */
package com.netease.nim.uikit.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.netease.nim.uikit.R

class NimTitleSearchView : LinearLayout {
    private var btnContent: String? = null
    private var editBg = 0
    private var btnBg = 0
    private var btnTextColor = 0
    private var hint: String? = null
    /**
     * When true, the button starts disabled and is disabled again whenever the field becomes
     * empty; any non-empty text enables it whether or not this is set.
     */
    private var limitBtn = false
    private var onSearchListener: OnSearchListener? = null
    /**
     * Public handles to the button, the field's background container and the field itself,
     * assigned in init after inflation.
     */
    var mTvCancel:TextView?=null
    var mLLContain:View?=null
    var mEditText:EditText?=null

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
            val array =
                context.obtainStyledAttributes(attrs, R.styleable.NimTitleSearchView)
            hint = array.getString(R.styleable.NimTitleSearchView_search_hint)
            btnContent = array.getString(R.styleable.NimTitleSearchView_search_btn_content)
            // 0 marks "not set" for both background resources, and init then keeps the layout's
            // own backgrounds.
            editBg = array.getResourceId(R.styleable.NimTitleSearchView_search_ed_bg, 0)
            btnBg = array.getResourceId(R.styleable.NimTitleSearchView_search_btn_bg, 0)
            btnTextColor = array.getColor(
                R.styleable.NimTitleSearchView_search_btn_text_color,
                ContextCompat.getColor(context, R.color.color_333333)
            )
            limitBtn =
                array.getBoolean(R.styleable.NimTitleSearchView_search_limit_btn, false)
            array.recycle()
        }
        LayoutInflater.from(context)
            .inflate(R.layout.view_title_search, this, true)
        mTvCancel = findViewById<TextView>(R.id.tv_cancel)
        mEditText = findViewById<EditText>(R.id.edt_search)
        mLLContain = findViewById<View>(R.id.ll_edt_contain)
        // TextUtils.isEmpty treats null and "" alike, so an absent or empty attribute keeps the
        // layout's own hint or button text.
        if (!TextUtils.isEmpty(hint)) {
            findViewById<EditText>(R.id.edt_search).hint = hint
        }
        if (!TextUtils.isEmpty(btnContent)) {
            mTvCancel?.text = btnContent
        }
        if (0 != editBg) {
            mLLContain?.setBackgroundResource(editBg)
        }
        if (0 != btnBg) {
            mTvCancel?.setBackgroundResource(btnBg)
        }
        if (limitBtn) {
            mTvCancel?.isEnabled = false
        }
        mTvCancel?.setTextColor(btnTextColor)
        findViewById<EditText>(R.id.edt_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Example with limitBtn true: typing "a" enables the button, shows iv_del and calls
            // onSearch("a"); deleting it disables the button, hides iv_del and calls onSearch("").
            override fun afterTextChanged(s: Editable?) {
                val content = findViewById<EditText>(R.id.edt_search).text
                if (content.isNotEmpty()) {
                    mTvCancel?.isEnabled = true
                    findViewById<ImageView>(R.id.iv_del).visibility = VISIBLE
                } else {
                    if (limitBtn) {
                        mTvCancel?.isEnabled = false
                    }
                    findViewById<ImageView>(R.id.iv_del).visibility = GONE
                }
                // Runs after the button and clear icon are updated, so a listener that reads their
                // state sees the new values.
                if (onSearchListener != null) {
                    onSearchListener!!.onSearch(findViewById<EditText>(R.id.edt_search).text.toString())
                }
            }
        })
        // setText("") goes through the TextWatcher, so clearing also hides iv_del and reports an
        // empty search.
        findViewById<ImageView>(R.id.iv_del).setOnClickListener {
            findViewById<EditText>(R.id.edt_search).setText("")
        }
    }

    /**
     * Reads the field directly on each access, so it works without any listener being set.
     */
    val text: String
        get() = findViewById<EditText>(R.id.edt_search).text.toString()

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setOnSearchListener(listener: OnSearchListener) {
        this.onSearchListener = listener
    }

    interface OnSearchListener {
        fun onSearch(text: String)
    }
}
