/*
 * Shows a full-screen dialog that cannot be cancelled, where the user types a code and must tick
 * an agreement before it is passed on. The agreement text is rendered from HTML, and its links
 * open in WebActivity through the extra_url extra. Confirm hands the typed text to Callback
 * without closing the dialog, so the caller decides when to dismiss. Cancel only dismisses and
 * never calls the callback.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.elmevex.royalq.R
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.TextViewLinkClickListener
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.reactivex.disposables.Disposable

class ActivateCodeDialog(val mContext: Context, val callback: Callback) :
    Dialog(mContext, R.style.Dialog) {

    interface Callback {
        fun callback(code: String? = null)
    }

    private var disposable: Disposable? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_activate_code, null, false)
        addContentView(view, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // The string resource takes the article URL as a format argument, and
        // FROM_HTML_MODE_LEGACY turns its markup into styled, linkable text.
        findViewById<TextView>(R.id.activation_agreement).text = HtmlCompat.fromHtml(
            context.getString(R.string.activation_agreement, "https://news.example/#/articles/2721"),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Each tapped link is opened in WebActivity inside the app.
        findViewById<TextView>(R.id.activation_agreement).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intentWeb = Intent(mContext, WebActivity::class.java)
                intentWeb.putExtra("extra_url", link)
                mContext.startActivity(intentWeb)
            }

        })

        // Back presses and taps outside cannot close it, so only tv_cancel or the caller can
        // dismiss it.
        setCancelable(false)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Ignores rapid repeat taps so the callback does not fire twice.
            if (OtherUtils.isFastClick()) return@setOnClickListener

            if (!findViewById<CheckBox>(R.id.cb_protocol).isChecked) {
                val string = mContext.getString(R.string.plz_agree_agreement)
                showToast(mContext, string)
                return@setOnClickListener
            }
            // The text is null if edt_code is missing, and an empty field gives an empty string.
            val text = findViewById<EditText>(R.id.edt_code)?.text?.toString()
            callback.callback(text)
        }

    }

    /**
     * The window size is set after super.onCreate so the dialog fills the screen instead of
     * wrapping its content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val attributes = window?.attributes
        attributes?.width = LayoutParams.MATCH_PARENT
        attributes?.height = LayoutParams.MATCH_PARENT
        window?.attributes = attributes
    }


    override fun dismiss() {
        disposable?.dispose()
        super.dismiss()
    }
}
