/*
 * Shows an information dialog with an optional title, a scrollable message, a confirm button and a
 * close icon. The close flag picks one of two exit styles: a visible close icon with outside taps
 * ignored, or a hidden icon with outside taps cancelling the dialog. Only the close icon notifies
 * cancelCallback, which callers set after construction. Confirm and outside taps just dismiss.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.elmevex.royalq.R

class ReminderDialog(
    val mContext: Context,
    val message: String,
    val close: Boolean? = true,
    val title: String? = null

) : Dialog(
    mContext,
    R.style.Dialog
) {
    /**
     * The setter gets a different JVM name because the generated setCancelCallback would clash
     * with the explicit setCancelCallback function below.
     */
    @set:JvmName("cancelCallback") var cancelCallback: CancelCallback? = null

    init {

        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_reminder, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // Only an explicit false hides the icon, while true and null both take the else branch.
        // INVISIBLE keeps the icon's space in the layout.
        if (close == false){
            this.findViewById<ImageView>(R.id.iv_close).visibility = View.INVISIBLE
            this.setCanceledOnTouchOutside(true)
        }else{
            this.findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
            this.setCanceledOnTouchOutside(false)
        }

        if (!title.isNullOrEmpty()) {
            this.findViewById<TextView>(R.id.tv_title).text = title
        }

        this.findViewById<TextView>(R.id.tv_message).text = message
        this.findViewById<TextView>(R.id.tv_message).movementMethod = ScrollingMovementMethod.getInstance()

        this.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
            // The callback is read when the tap happens, so one set at any time before the tap is
            // used. If none is set, the tap only dismisses.
            cancelCallback?.callback()
        }

        this.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
        }
    }

    fun setCancelCallback(callback: CancelCallback){
        cancelCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialogWindow: Window? = this.window
        val lp: WindowManager.LayoutParams? = dialogWindow?.attributes // 获取对话框当前的参数值
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.WRAP_CONTENT
        this.window?.attributes = lp
    }

    interface CancelCallback {
        fun callback()
    }
}
