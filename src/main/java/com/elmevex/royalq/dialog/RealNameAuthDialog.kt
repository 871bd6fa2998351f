/*
 * Prompts the user to complete real-name authentication, with cancel and confirm buttons. Cancel
 * only dismisses. Confirm, unless OtherUtils.isFastClick rejects it as a rapid repeat, dismisses
 * and starts RealNameAuthActivity from the given context. onCreate makes the window span the
 * screen width, with a height that wraps the content.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.elmevex.royalq.R
import com.elmevex.royalq.member.RealNameAuthActivity
import io.dcloud.baselib.util.OtherUtils

/**
 * desc：实名认证提醒
 */

class RealNameAuthDialog(
    val mContext: Context
) : Dialog(
    mContext,
    R.style.Dialog
) {
    init {
        // Because the dialog is cancelable, the back key closes it without opening the
        // authentication screen.
        this.setCancelable(true)

        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_real_name_auth, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        this.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        this.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            //防止暴力重复点击
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Dismissing before startActivity keeps the prompt from still showing when the user
            // returns from the authentication screen.
            dismiss()
            mContext.startActivity(
                Intent(
                    mContext,
                    RealNameAuthActivity::class.java
                )
            )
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
}
