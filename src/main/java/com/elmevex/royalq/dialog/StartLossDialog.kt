/*
 * Prompts for a single text value in a full-screen dialog that cannot be cancelled, and hands the
 * trimmed input to a Callback when confirmed. Cancel only dismisses. Because setCancelable(false)
 * blocks back-key and outside-touch dismissal, the user leaves through the two buttons.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.elmevex.royalq.R

import kotlinx.android.synthetic.main.dialog_start_loss.*

class StartLossDialog(val mContext: Context, val callback: Callback) : Dialog(mContext, R.style.Dialog) {
    init {
        addContentView(LayoutInflater.from(context).inflate(R.layout.dialog_start_loss, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setCancelable(false)
        tv_cancel.setOnClickListener {
            dismiss()
        }
        tv_confirm.setOnClickListener {
            // The text is read before dismiss and passed on without validation, so the callback
            // may receive an empty string.
            val content = edt_input.text.toString().trim()
            dismiss()
            callback.callback(content)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = LinearLayout.LayoutParams.MATCH_PARENT
        params?.height = LinearLayout.LayoutParams.MATCH_PARENT
        window?.attributes = params
    }

    interface Callback {
        fun callback(text: String)
    }
}
