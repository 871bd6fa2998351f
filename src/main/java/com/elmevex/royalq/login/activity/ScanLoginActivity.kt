/*
 * Confirms a login request taken from a scanned QR code. The scanned text arrives as an extra, is
 * Base64-decoded and split on "&" into a transaction id followed by optional device, IP and
 * location fields shown on screen. Without a usable transaction id the screen shows a toast and
 * closes. Otherwise confirming sends the id to the member API and closes the screen on success,
 * while cancel simply closes it.
 */
package com.elmevex.royalq.login.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.TextView

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.api.MemberHttpManager

import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ScanLoginActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_scan_login
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // A decode failure is caught and treated like missing data, so malformed input ends in the
        // invalid-code toast.
        val encode = intent?.getStringExtra(EXTRA_DATA)
        var base64Data: String? = null
        if (!encode.isNullOrEmpty()) {
            val encodeBytes = encode.toByteArray()
            try {
                val decodeBytes = Base64.decode(encodeBytes, Base64.DEFAULT)
                base64Data = String(decodeBytes)
            } catch (e: IllegalArgumentException) {
                base64Data = null
            }
        }
        // 二维码内容格式：txId&设备&IP&地址
        val split = base64Data?.split("&")
        // Splitting a non-empty string never yields an empty list, so this mainly covers a null
        // decode. A decoded value such as "&dev" gives an empty first part and is rejected at the
        // next check.
        val txId = if (split.isNullOrEmpty()) {
            null
        } else {
            split[0]
        }
        if (txId.isNullOrEmpty()) {
            showToast(this, getString(R.string.invalid_qr_code))
            finish()
        } else {
            var device: String? = null
            var ip: String? = null
            var address: String? = null
            // Missing trailing parts stay null. For "tx1&phone" only device is filled, and the IP
            // and location views get null text.
            if (split != null && split.size > 1) {
                device = split[1]
            }
            if (split != null && split.size > 2) {
                ip = split[2]
            }
            if (split != null && split.size > 3) {
                address = split[3]
            }
            findViewById<TextView>(R.id.tv_ip_address).text = ip
            findViewById<TextView>(R.id.tv_ip_location).text = address
            findViewById<TextView>(R.id.tv_device).text = device
            findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
                scanLogin(txId)
            }
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            finish()
        }
    }

    /**
     * Disables confirm so repeat taps cannot send a second request while this one runs. doFinally
     * re-enables the button and dismisses the loading dialog whether the call succeeds or fails.
     * Only success closes the screen, so after a failure the user can try again.
     */
    private fun scanLogin(txId: String) {
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        showLoadingDialog()
        val params = JsonObject()
        params.addProperty("txId", txId)
        // Network work runs on the IO scheduler, results arrive on the main thread, and the chain
        // is tied to the activity lifecycle through bindToLifecycle.
        MemberHttpManager.getApiService().scanLogin(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally{
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    finish()
                }
            })
    }

    companion object {

        const val EXTRA_DATA = "extra_data"

        /**
         * Passes the raw scanned result. A null or empty value sends init straight to the
         * invalid-code path.
         */
        fun start(context: Context, result: String?) {
            val intent = Intent(context, ScanLoginActivity::class.java)
            intent.putExtra(EXTRA_DATA, result)
            context.startActivity(intent)
        }
    }

}
