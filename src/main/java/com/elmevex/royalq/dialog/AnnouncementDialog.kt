/*
 * Shows one announcement in a dialog anchored to the bottom of the screen. The constructor builds
 * the whole view at once: it sets the title from the detail bean and renders that bean's HTML
 * content in a web view created in code. onCreate later pins the window to the bottom at full
 * width. Tapping the close icon only dismisses. Tapping the content area dismisses and opens the
 * detail screen for the summary item, so the caller must pass both the summary item and its
 * already-loaded detail.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.elmevex.royalq.R
import com.elmevex.royalq.home.AnnounceDetailActivity
import com.elmevex.royalq.widget.NoScrollWebView

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.mvp.module.AnnounceDetailBean
import io.dcloud.mvp.module.AnnounceTitleBean

/**
 * @Description: 官方公告弹窗
 */

class AnnouncementDialog : Dialog {

    /**
     * Used to build the web view and to start the detail screen; inflation uses the dialog's own
     * themed context instead.
     */
    val mContext: Context
    /**
     * Summary item passed to AnnounceDetailActivity.start when the content is tapped; nothing else
     * here reads it.
     */
    val bean: AnnounceTitleBean.Data
    val announce: AnnounceDetailBean
    val dark: Boolean

    constructor(
        mContext: Context, bean: AnnounceTitleBean.Data,
        announce: AnnounceDetailBean, dark: Boolean
    ) : super(mContext, R.style.BottomTransparentDialog) {
        this.mContext = mContext
        this.bean = bean
        this.announce = announce
        this.dark = dark
        // Inflate with the dialog's themed context
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_announcement, null)
        addContentView(view, FrameLayout.LayoutParams(-1, -2))
        setCancelable(true)

        // Title and content both come from data.docdet; if any step is null, the title is set to
        // null and the content falls back to an empty string.
        findViewById<TextView>(R.id.tv_title).text = this.announce.data?.docdet?.title
        val webView = NoScrollWebView(this.mContext)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.isNestedScrollingEnabled = false
        webView.setBackgroundColor(Color.TRANSPARENT)
        val frame = findViewById<FrameLayout>(R.id.web_frame)
        // Index 0 places the web view beneath any children already in web_frame.
        frame.addView(webView, 0, FrameLayout.LayoutParams(-1, -1))
        // White text for dark mode and dark grey otherwise; the transparent web view background
        // lets the dialog background show through.
        val textColor = if (this.dark) "#FFFFFF" else "#333333"
        // The viewport fixes the scale at 1 and disables zooming, break-all wraps long words, and
        // tables are capped at the page width; the content string goes into the content div as
        // markup.
        val body = "<html><head><meta name=\"viewport\" content=\"width=device-width," +
                "initial-scale=1,minimum-scale=1,maximum-scale=1," +
                "user-scalable=no\"/><style>p{word-break:break-all;}" +
                ".content{color:" + textColor + ";font-size:14px;line-height:1.5em;}" +
                "table{max-width:100%}" +
                "</style></head><body><div class=\"content\">" +
                "${this.announce.data?.docdet?.content ?: ""}</div></body></html>"
        webView.loadDataWithBaseURL(null, body, "text/html", "utf-8", null)

        findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
        findViewById<LinearLayout>(R.id.layout_content).setOnClickListener { v ->
            if (OtherUtils.isFastClick()) return@setOnClickListener
            dismiss()
            AnnounceDetailActivity.start(this.mContext, this.bean)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The attributes are changed after super.onCreate and then assigned back, which makes the
        // window apply the new gravity and size.
        val attributes = window?.attributes
        attributes?.gravity = Gravity.BOTTOM
        attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = attributes
    }
}
