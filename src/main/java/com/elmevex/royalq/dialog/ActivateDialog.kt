/*
 * Shows a full-screen activation or renewal dialog that cannot be cancelled. It shows a fixed
 * one-year duration, the total fee in USDT, an agreement checkbox and a code field. The fee is
 * read from SystemCenter. When nothing is cached, getActiveFee requests the activate_cost config,
 * caches the result and then redraws the total, while a cached value is drawn at once. Confirm
 * passes the typed code to Callback only after the agreement is ticked, and leaves dismissing to
 * the caller. dismiss disposes the fee request so its result no longer updates the view.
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
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TextViewLinkClickListener
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ActivateDialog(
    val mContext: Context,
    val renew: Boolean,
    val callback: Callback) : Dialog(mContext, R.style.Dialog) {

    interface Callback {
        fun callback(code: String? = null)
    }

    private var disposable: Disposable? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_activate, null, false)
        addContentView(view, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        findViewById<TextView>(R.id.tv_renew_duration).text = "${mContext.getString(R.string.choose_duration)}: ${mContext.getString(R.string.one_year)}"
        findViewById<TextView>(R.id.tv_renew_hint).text = "(${mContext.getString(R.string.cancel_anytime)}.)"
        val view2 = findViewById<TextView>(R.id.activation_agreement)


        view2.text = HtmlCompat.fromHtml(
            context.getString(R.string.activation_agreement, "https://news.example/#/articles/2721"),
            HtmlCompat.FROM_HTML_MODE_LEGACY)
        findViewById<TextView>(R.id.activation_agreement).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intentWeb = Intent(mContext, WebActivity::class.java)
                intentWeb.putExtra("extra_url", link)
                mContext.startActivity(intentWeb)
            }

        })

        setCancelable(false)
        // renew only changes the confirm label, and the callback is the same in both modes.
        if (renew) {
            findViewById<TextView>(R.id.tv_confirm).text = mContext.getString(R.string.renew)
        } else {
            findViewById<TextView>(R.id.tv_confirm).text = mContext.getString(R.string.activation)
        }

        // A cached fee skips the network call. A null or empty cache starts the fetch, and the
        // total is drawn only once that fetch succeeds or fails.
        val activeFee = SystemCenter.instance.getActiveFee()
        if (activeFee.isNullOrEmpty()) {
            getActiveFee()
        } else {
            refreshActiveFee()
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            if (!findViewById<CheckBox>(R.id.cb_protocol).isChecked) {
                val string = mContext.getString(R.string.plz_agree_agreement)
                showToast(mContext, string)
                return@setOnClickListener
            }
            // Like the code dialog, Confirm does not dismiss, so the caller owns closing the
            // dialog after it handles the code.
            val text = findViewById<EditText>(R.id.edt_code)?.text?.toString()
            callback.callback(text)
        }
    }

    /**
     * The request runs on the IO scheduler and its result is handled on the main thread, so
     * refreshActiveFee can touch views directly. The subscription is kept in disposable so dismiss
     * can cancel it.
     */
    private fun getActiveFee() {
        disposable = HttpManager.apiService.sysConfig("activate_cost")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ js ->
                val jsonElement = js.get("data").asString
                // An empty data value is cached as 120, so later dialogs skip the request. For
                // example, data "250" caches 250, and data "" caches 120.
                SystemCenter.instance.setActiveFee(if (jsonElement.isNullOrEmpty()) "120" else jsonElement)
                refreshActiveFee()
            }, {
                // On error nothing is cached, so the total falls back to 120 and the next dialog
                // tries the request again.
                refreshActiveFee()
            })
    }

    /**
     * Reads the cache again instead of taking a parameter, so init and both fetch outcomes draw
     * the same value.
     */
    private fun refreshActiveFee() {
        val activeFee = SystemCenter.instance.getActiveFee()
        val toActivate = findViewById<TextView>(R.id.tv_total)
        // The update is queued with post on tv_total. If tv_total is null, nothing is drawn.
        toActivate?.post {
            // An empty cache shows the hard-coded 120. Otherwise the cached amount goes through
            // OtherUtils.numberFormatLocal inside the same bold, enlarged and coloured markup.
            if (activeFee.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_total).text = HtmlCompat.fromHtml(
                    "${mContext.getString(R.string.total)}: <font color='#1251B0'><big><big><b>120</b></big></big></font> <small>USDT</small>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY);
            } else {
                findViewById<TextView>(R.id.tv_total).text = HtmlCompat.fromHtml(
                    "${mContext.getString(R.string.total)}: <font color='#1251B0'><big><big><b>${OtherUtils.numberFormatLocal(activeFee)}</b></big></big></font> <small>USDT</small>",
                    HtmlCompat.FROM_HTML_MODE_LEGACY);
            }
        }
    }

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
