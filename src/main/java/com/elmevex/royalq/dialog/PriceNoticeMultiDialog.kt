/*
 * Shows a notice prompt with a close icon and a view button that leads to the notice history
 * screen. The constructor inflates the layout and attaches both listeners, and onCreate widens the
 * window to the screen width with a height that follows the content. Pressing view dismisses the
 * dialog before starting NoticeHistoryActivity from the context passed in.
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
import android.widget.ImageView
import android.widget.TextView
import com.elmevex.royalq.R
import com.elmevex.royalq.member.NoticeHistoryActivity
import io.dcloud.baselib.util.OtherUtils

class PriceNoticeMultiDialog(
    val mContext: Context
) : Dialog(
    mContext,
    R.style.Dialog
) {
    init {
        addContentView(
            LayoutInflater.from(context).inflate(R.layout.dialog_price_notice_multi, null),
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        this.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }

        this.findViewById<TextView>(R.id.tv_view).setOnClickListener {
            //防止暴力重复点击
            if (OtherUtils.isFastClick()) {
                // A click rejected by OtherUtils.isFastClick leaves the dialog open and starts
                // nothing.
                return@setOnClickListener
            }
            dismiss()
            mContext.startActivity(
                Intent(
                    mContext,
                    NoticeHistoryActivity::class.java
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
        // The edited attributes are assigned back to the window so it applies the new width and
        // height.
        this.window?.attributes = lp
    }

}
