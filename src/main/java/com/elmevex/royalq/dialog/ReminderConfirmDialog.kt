/*
 * Shows a confirm/cancel prompt with an optional title and a scrollable message, and calls the
 * caller's Callback only on confirm. All views are bound in the constructor, and onCreate sets
 * full width and a content-wrapping height on the window.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.elmevex.royalq.R

class ReminderConfirmDialog(
    val mContext: Context,
    val message: String,
    val callback: Callback,
    val title: String? = null
) : Dialog(
    mContext,
    R.style.Dialog
) {
    init {
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_reminder_confirm, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // A null or empty title keeps the title the layout supplies, so callers can leave the
        // argument out.
        if (!title.isNullOrEmpty()) {
            this.findViewById<TextView>(R.id.tv_title).text = title
        }

        this.findViewById<TextView>(R.id.tv_message).text = message
        // Scrolling is enabled so that a message longer than the view's visible area can still be
        // read.
        this.findViewById<TextView>(R.id.tv_message).movementMethod = ScrollingMovementMethod.getInstance()

        this.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        this.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // The dialog is dismissed first, so the callback runs after the prompt is closed;
            // cancel never reaches the callback.
            dismiss()
            callback.callback()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialogWindow: Window? = this.window
        val lp: WindowManager.LayoutParams? = dialogWindow?.attributes // 获取对话框当前的参数值
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        this.window?.attributes = lp
    }

    interface Callback {

        fun callback()
    }
}
