/*
 * Uses the same layout and wiring as ExpiredDialog, except that the init block never assigns
 * tv_message text, so that view shows whatever the inflated layout holds while still getting link
 * handling. The HTML detail text opens tapped links in WebActivity, and cancel only dismisses.
 * Confirm dismisses and then runs the callback, and onCreate stretches the window to full width.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.elmevex.royalq.R
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.TextViewLinkClickListener

class ExpiringDialog(val mContext: Context, val callback: () -> Unit) : Dialog(mContext, R.style.Dialog) {

    init {
        // A null root means the layout's root params are ignored, hence the explicit FrameLayout
        // params.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_expiring, null)
        addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        findViewById<TextView>(R.id.tv_message).movementMethod = LinkMovementMethod.getInstance()
        // The detail string is formatted with a URL argument and parsed as legacy-mode HTML, so
        // its anchors become clickable spans for CustomLinkMovementMethod.
        findViewById<TextView>(R.id.tv_desc).text =
                HtmlCompat.fromHtml(mContext.getString(R.string.expired_desc_details, "https://news.example/#/articles/4904"), HtmlCompat.FROM_HTML_MODE_LEGACY)
        findViewById<TextView>(R.id.tv_desc).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intent = Intent(mContext, WebActivity::class.java)
                intent.putExtra("extra_url", link)
                mContext.startActivity(intent)
            }
        })
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // The dialog closes first and the callback runs afterwards.
            dismiss()
            callback.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All changes are null-safe; without a window nothing is resized.
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

}
