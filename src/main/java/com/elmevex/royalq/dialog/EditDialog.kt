/*
 * Shows a dialog with one text field that opens with the given hint and content, plus an optional
 * title and confirm label. Confirm dismisses the dialog and then passes the field text to the
 * callback, while close just dismisses. Touches outside the window do not cancel it.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmevex.royalq.R

class EditDialog(
    val mContext: Context,
    val hint: String,
    val content: String?,
    val title: String? = null,
    val positiveText: String? = null,
    val callback: (content: String) -> Unit
) : Dialog(mContext, R.style.Dialog) {

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null)
        addContentView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        // The Back key can still cancel the dialog, and like the close icon it never calls
        // callback.
        setCanceledOnTouchOutside(false)

        // A null or empty title or label keeps the layout's default text.
        if (!title.isNullOrEmpty())
            findViewById<TextView>(R.id.tv_title).text = title
        if (!positiveText.isNullOrEmpty())
            findViewById<TextView>(R.id.tv_confirm).text = positiveText
        findViewById<EditText>(R.id.edt_content).hint = hint
        findViewById<EditText>(R.id.edt_content).setText(content)

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            // The text is passed as it is, so an empty string also reaches the callback.
            callback(findViewById<EditText>(R.id.edt_content).text.toString())
        }
    }

    /**
     * Stretches the window to full width and lets its height follow the content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutParams = window?.attributes
        layoutParams?.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window?.attributes = layoutParams
    }
}
