/*
 * Builds a confirmation dialog from a message plus an optional title, close icon, confirm label,
 * cancel button and confirm action. The init block sets up every view from the constructor
 * arguments. onCreate then gives the window full width and a height that wraps its content. Each
 * of the three buttons dismisses the dialog, and only confirm runs the callback.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.elmevex.royalq.R

class ConfirmDialog(
    val mContext: Context,
    val message: String,
    val title: String? = null,
    val close: Boolean? = true,

    private val positiveText: String? = null,
    private val negativeText: String? = null,

    val callback: (() -> Unit)? = null
) : Dialog(mContext, R.style.Dialog) {

    init {
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null),
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        )
        // Only an explicit false hides the close icon and lets a tap outside cancel. Both true and
        // null show the icon and turn off outside taps. INVISIBLE keeps the icon's space in the
        // layout.
        if (close == false) {
            findViewById<ImageView>(R.id.iv_close).visibility = View.INVISIBLE
            setCanceledOnTouchOutside(true)
        } else {
            findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
            setCanceledOnTouchOutside(false)
        }
        // A null title removes the title view with GONE, but an empty string still shows an empty
        // title.
        if (title != null) {
            findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title).text = title
        } else {
            findViewById<TextView>(R.id.tv_title).visibility = View.GONE
        }
        // When positiveText is null or empty, tv_confirm keeps the text from the layout.
        if (!positiveText.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_confirm).text = positiveText
        }
        // The cancel button appears only when negativeText has text, so by default the dialog has
        // just the confirm button.
        if (!negativeText.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_cancel).text = negativeText
        } else {
            findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE
        }
        findViewById<TextView>(R.id.tv_message).text = message
        // A scrolling movement method lets a long message scroll inside the TextView.
        findViewById<TextView>(R.id.tv_message).movementMethod = ScrollingMovementMethod.getInstance()

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        // The dialog is dismissed before the optional callback runs.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            if (callback != null) {
                callback.invoke()
            }
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets full width and WRAP_CONTENT height, matching the layout params passed to
        // addContentView.
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = lp
    }
}
