package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.elmevex.royalq.R

/**
 * @Description: 评论输入框
 * A bottom sheet with one text box: a comment on the article, or a reply to nickname when isReply.
 * Send hands the trimmed text to callback and closes; it is enabled only while the text is not
 * blank.
 */
class CommentDialog(
    val mContext: Context,
    val nickname: String?,
    val isReply: Boolean,
    val callback: Callback
) : Dialog(mContext, R.style.BottomDialog) {

    interface Callback {
        fun callback(content: String)
    }

    init {
        val view = LayoutInflater.from(mContext).inflate(R.layout.dialog_comment, null)
        addContentView(view, FrameLayout.LayoutParams(-1, -2))
        val edtContent = view.findViewById<EditText>(R.id.edt_content)
        val tvSend = view.findViewById<TextView>(R.id.tv_send)
        edtContent.hint = if (isReply) mContext.getString(R.string.circle_reply_hint, nickname ?: "")
        else mContext.getString(R.string.circle_comment_hint)
        tvSend.isEnabled = false
        edtContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                tvSend.isEnabled = !s?.toString()?.trim().isNullOrEmpty()
            }
        })
        tvSend.setOnClickListener {
            val content = edtContent.text.toString().trim()
            if (content.isEmpty()) return@setOnClickListener
            dismiss()
            callback.callback(content)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val attributes = window?.attributes
        attributes?.gravity = Gravity.BOTTOM
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = attributes
        // The keyboard comes up with the sheet, so the user can type at once.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }
}
