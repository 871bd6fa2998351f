/*
 * Builds a confirm/cancel dialog from the dialog_expiring layout. The init block fills the message
 * with a lead string followed by four starred benefit lines, renders an HTML detail text whose
 * links open WebActivity, and wires the two buttons. Confirm dismisses and then runs the caller's
 * callback, while cancel only dismisses. onCreate later stretches the window to the full screen
 * width.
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

class ExpiredDialog(val mContext: Context, val callback: () -> Unit) : Dialog(mContext, R.style.Dialog) {

    init {
        // Inflating with a null root drops the layout root's own params, so explicit MATCH_PARENT
        // by WRAP_CONTENT params are passed to addContentView.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_expiring, null)
        addContentView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        // The result is the first string, a blank line, then four lines each prefixed with "＊ ",
        // so five strings give six lines of text.
        findViewById<TextView>(R.id.tv_message).text = mContext.getString(R.string.expired_desc) + "\n" +
                "\n" + "＊ " + mContext.getString(R.string.trade_benefits_desc) +
                "\n" + "＊ " + mContext.getString(R.string.sync_benefits_desc) +
                "\n" + "＊ " + mContext.getString(R.string.invite_benefits_desc) +
                "\n" + "＊ " + mContext.getString(R.string.activities_benefits_desc)
        findViewById<TextView>(R.id.tv_message).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_desc).text =
                HtmlCompat.fromHtml(mContext.getString(R.string.expired_desc_details, "https://news.example/#/articles/4904"), HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Link taps in the HTML text go to this listener, which opens WebActivity with the tapped
        // URL under the "extra_url" extra.
        findViewById<TextView>(R.id.tv_desc).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intent = Intent(mContext, WebActivity::class.java)
                intent.putExtra("extra_url", link)
                mContext.startActivity(intent)
            }
        })
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Dismissal comes before the callback, so the callback runs with this dialog already
            // closing.
            dismiss()
            callback.invoke()
        }
    }

    /**
     * Runs when the dialog is first shown; width and height are set after super.onCreate and the
     * attributes are reassigned to apply them, and a null window keeps the style's defaults.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = WindowManager.LayoutParams.MATCH_PARENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }

}
