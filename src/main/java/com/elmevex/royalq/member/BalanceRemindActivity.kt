/*
 * Lets the user view and set a balance warning limit. On opening, the current limit is fetched
 * into the input field, which shows 10 when the server returns empty text or a zero value. Confirm
 * parses the input as a whole number and posts it as {"limit": n}. A success toast is shown and
 * the screen closes once the request succeeds.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BalanceRemindActivity : BaseSwipeActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_balance_remind
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent()
        setStatusBarMode(this, true)

        getWarnLimit()

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Rapid repeat taps are ignored.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val limitString = findViewById<EditText>(R.id.edt_limit).text.toString().trim()
            // toLongOrNull rejects "12.5" and "abc", giving null and the toast. "0" is rejected by
            // the next check, while "-5" passes as -5.
            val limit = limitString.toLongOrNull()
            if (limit != null && limit != 0L) {
                warnLimit(limit)
            } else {
                showToast(this, getString(R.string.plz_remind_limit))
            }
        }
    }

    private fun getWarnLimit() {
        showLoadingDialog()
        HttpManager.apiService.getWarnLimit()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<String>() {
                override fun onSuccess(t: String?) {
                    // Zero is compared as a double, so "0.00" also counts as unset and the field
                    // shows 10.
                    if (t.isNullOrEmpty() || t.toDouble() == 0.0) {
                        findViewById<EditText>(R.id.edt_limit).setText("10")
                    } else {
                        findViewById<EditText>(R.id.edt_limit).setText(t)
                    }
                }
            })
    }

    private fun warnLimit(limit: Number) {
        // The button stays disabled while the request runs; doFinally re-enables it on success or
        // error.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        showLoadingDialog()
        val data = JsonObject()
        // addProperty with a Number writes the limit as a JSON number, not a string.
        data.addProperty("limit", limit)
        HttpManager.apiService.warnLimit(data)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@BalanceRemindActivity, getString(R.string.set_success))
                    finish()
                }
            })
    }
}
