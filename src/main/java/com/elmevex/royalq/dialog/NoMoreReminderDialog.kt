/*
 * Shows a scrollable message with a "don't remind me again" checkbox and one confirm button. If
 * the box is ticked when confirm is pressed, a true flag is saved under spKey in the preference
 * store named by the current user's id, so callers can check that key before showing the dialog
 * again. The dialog is then dismissed and the Callback is invoked.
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
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import com.elmevex.royalq.R
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.utils.UserInfo

class NoMoreReminderDialog(
    val mContext: Context,
    val message: String,
    private val spKey: String,
    val callback: Callback
) : Dialog(
    mContext,
    R.style.Dialog
) {
    init {
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_no_more_reminder, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        this.findViewById<TextView>(R.id.tv_message).text = message
        // ScrollingMovementMethod lets the message scroll inside the TextView when it is longer
        // than the visible area.
        this.findViewById<TextView>(R.id.tv_message).movementMethod = ScrollingMovementMethod.getInstance()

        this.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (this.findViewById<CheckBox>(R.id.cb_no_reminder).isChecked) {
                // The flag is stored per user, and a missing user bean or id falls back to an
                // empty store name.
                SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "").put(spKey, true)
            }
            dismiss()
            // The callback runs whether or not the box was ticked.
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
