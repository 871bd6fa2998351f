/*
 * Shows a full-screen agreement prompt whose start button works only while the agreement checkbox
 * is ticked, and then calls the caller's Callback. The checkbox listener keeps the button's
 * enabled state and background in step with the box. Tapping the outer root area dismisses the
 * dialog, while the inner content swallows its own taps. onCreate sets both window dimensions to
 * MATCH_PARENT so the root layout covers the screen and can catch taps outside the content.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elmevex.royalq.R

class ProfessionDialog(
    val mContext: Context,
    val callback: Callback
) : Dialog(
    mContext,
    R.style.Dialog
) {
    init {
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_profession, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        // Each toggle sets the enabled state and the background together, so the button's look
        // always matches whether it can be pressed.
        this.findViewById<CheckBox>(R.id.cb_agreement)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    this.findViewById<TextView>(R.id.tv_start_now).isEnabled = true
                    this.findViewById<TextView>(R.id.tv_start_now).setBackgroundResource(R.drawable.bg_corner_6_ffbb3d_shape)

                } else {
                    this.findViewById<TextView>(R.id.tv_start_now).isEnabled = false
                    this.findViewById<TextView>(R.id.tv_start_now).setBackgroundResource(R.drawable.bg_corner_6_acacac_shape)

                }
            }

        this.findViewById<LinearLayout>(R.id.ll_root).setOnClickListener {
            dismiss()
        }

        // Consume clicks on the content so they don't dismiss the dialog
        this.findViewById<LinearLayout>(R.id.ll_main).setOnClickListener {
        }

        this.findViewById<TextView>(R.id.tv_start_now).setOnClickListener {
            // The box is checked again here, so the callback never fires without agreement even if
            // the button was enabled some other way.
            if (!this.findViewById<CheckBox>(R.id.cb_agreement).isChecked) {
                return@setOnClickListener
            }
            dismiss()
            callback.callback()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dialogWindow: Window? = this.window
        val lp: WindowManager.LayoutParams? = dialogWindow?.attributes // 获取对话框当前的参数值
        lp?.width = WindowManager.LayoutParams.MATCH_PARENT
        lp?.height = WindowManager.LayoutParams.MATCH_PARENT
        this.window?.attributes = lp
    }

    interface Callback {

        fun callback()
    }
}
