/*
 * Shows a centred dialog with an optional title, a progress readout of studentJoinCount out of 3,
 * a scrollable message and a confirm button. The close argument chooses between a visible close
 * icon with outside taps ignored and a hidden icon with outside taps dismissing. Confirm dismisses
 * and then runs the optional callback. onCreate widens the window to the screen width.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.elmevex.royalq.R

/**
 * @Description: 导师弹窗
 */
class InstructorDialog(val mContext: Context, val studentJoinCount: Int, val message: String, val title: String? = null, val close: Boolean? = true, val callback: (() -> Unit)? = null) : Dialog(mContext, R.style.Dialog) {

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_instructor, null)
        addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Only an explicit false hides the icon; null takes the else branch just like true.
        // INVISIBLE keeps the icon's space in the layout.
        if (close == false) {
            findViewById<ImageView>(R.id.iv_close).visibility = View.INVISIBLE
            setCanceledOnTouchOutside(true)
        } else {
            findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
            setCanceledOnTouchOutside(false)
        }
        // A null title removes the view with GONE so no empty row is left.
        if (title != null) {
            findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).text = title
        } else {
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        }
        // For example, studentJoinCount 2 gives "2/3"; the bar receives the same raw count, so how
        // full it looks depends on the max set in the layout.
        findViewById<TextView>(R.id.tv_progress).text = studentJoinCount.toString() + "/" + "3"
        findViewById<ProgressBar>(R.id.progress_bar).progress = studentJoinCount
        findViewById<TextView>(R.id.tv_message).text = message
        // ScrollingMovementMethod lets a long message scroll inside the TextView.
        findViewById<TextView>(R.id.tv_message).movementMethod = ScrollingMovementMethod.getInstance()
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            // With no callback, confirm only dismisses.
            callback?.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

}
