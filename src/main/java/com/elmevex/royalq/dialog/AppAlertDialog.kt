/*
 * Shows a single message with one confirm button that only dismisses the dialog, so nothing is
 * reported back to the caller. The constructor inflates and fills the view; onCreate then
 * stretches the window to full width with a height that fits the content.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.elmevex.royalq.R

/**
 * @Description: 警告弹窗
 */

class AppAlertDialog : Dialog {

    val mContext: Context
    val message: String

    constructor(
        mContext: Context,
        message: String
    ) : super(mContext, R.style.Dialog) {
        this.mContext = mContext
        this.message = message
        // Inflate with the dialog's themed context
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_app_alert, null)
        addContentView(view, FrameLayout.LayoutParams(-1, -2))
        findViewById<TextView>(R.id.tv_message).text = this.message
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { dismiss() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val attributes = window?.attributes
        // Gravity is left to the theme here, unlike the bottom dialogs.
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = attributes
    }
}
