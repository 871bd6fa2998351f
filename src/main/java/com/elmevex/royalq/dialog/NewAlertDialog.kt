/*
 * Shows a two-button alert with a title and a message whose links can be tapped, and runs a
 * caller-supplied function when confirm is pressed. The constructor inflates the layout and wires
 * every view before the dialog is shown, and onCreate later stretches the window to full width.
 * Both buttons close the dialog, but only confirm reaches the callback.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.elmevex.royalq.R

class NewAlertDialog(
    val mContext: Context,
    val title: String,
    val message: String,
    val negativeText: String?,
    val positiveText: String?,
    val callback: () -> Unit
) : Dialog(
    mContext,
    R.style.Dialog
) {
    init {
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_new_alert, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        this.findViewById<TextView>(R.id.tv_title).text = title
        this.findViewById<TextView>(R.id.tv_message).text = message
        // LinkMovementMethod lets clickable spans in the message respond to taps.
        this.findViewById<TextView>(R.id.tv_message).movementMethod = LinkMovementMethod.getInstance()
        // A null or empty label leaves the text the layout already defines.
        if (!negativeText.isNullOrEmpty()) {
            this.findViewById<TextView>(R.id.tv_cancel).text = negativeText
        }
        if (!positiveText.isNullOrEmpty()) {
            this.findViewById<TextView>(R.id.tv_confirm).text = positiveText
        }

        this.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        this.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Dismissing first means the callback runs with this dialog already closing, so it can
            // open another dialog.
            dismiss()
            callback()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialogWindow = this.window
        val lp = dialogWindow?.attributes // 获取对话框当前的参数值
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        this.window?.attributes = lp

    }
}
