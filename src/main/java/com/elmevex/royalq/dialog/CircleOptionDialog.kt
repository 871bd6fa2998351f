/*
 * Shows a full-screen dialog that lists one or two numbered options filled from string resources,
 * then runs the caller's callback once the user confirms. All views are inflated and filled in the
 * init block, so the texts are fixed when the object is built. onCreate later stretches the window
 * to the whole screen. Tapping confirm dismisses the dialog first and then calls
 * Callback.callback.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.elmevex.royalq.R

class CircleOptionDialog(
    val mContext: Context,
    val orderCount: String,
    val profit: String,
    val callback: Callback
) : Dialog(mContext, R.style.Dialog) {

    interface Callback {
        fun callback()
    }

    init {
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_circle_option, null),
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        // The back key cannot close the dialog, so tv_confirm is the only way out.
        setCancelable(false)

        if (orderCount.toDouble() > 0.0) {
            findViewById<TextView>(R.id.tv_option_1).text =
                "1. ${String.format(mContext.getString(R.string.circle_create_option1), orderCount)}"
            findViewById<TextView>(R.id.tv_option_2).text =
                "2. ${String.format(mContext.getString(R.string.circle_create_option2), profit)}"
        } else {
            // Without orders only the profit option is shown, numbered first
            findViewById<TextView>(R.id.tv_option_1).visibility = View.GONE
            findViewById<TextView>(R.id.tv_option_2).text =
                "1. ${String.format(mContext.getString(R.string.circle_create_option2), profit)}"
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            callback.callback()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after the init block and sets both window dimensions to MATCH_PARENT.
        val lp = window?.attributes
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes = lp
    }
}
