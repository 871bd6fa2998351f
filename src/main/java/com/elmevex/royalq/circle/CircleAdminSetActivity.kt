/*
 * Lets a user view and save a follow-trading setting for each supported exchange. Each tab selects
 * an exchange. Changing tabs loads that exchange's saved switch state and rate into the form, and
 * confirming posts them back. The tab position is turned into an exchange key by indexing
 * exchangeList in three places, so tab order and list order must stay the same. Confirming
 * disables the button until the save request ends.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.module.SyncSetBean
import com.elmevex.royalq.module.SyncSetRequest
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.math.RoundingMode

class CircleAdminSetActivity : BaseSwipeActivity() {

    /**
     * Entry i holds the exchange key for tab i. The three position-to-key lookups depend on this.
     */
    private val exchangeList = ArrayList<String>() //支持的交易所列表

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(true)

        // The tabs must exist before the first fetch reads the selected position. Adding the first
        // tab selects it before the listener is attached, so that selection fires no callback and
        // this explicit call does the first load.
        refreshExchangeList()
        getMineSyncSet()

        findViewById<ImageView>(R.id.iv_open_policy).setOnClickListener {
            // The selected state works as the on/off switch. The confirm check and syncSet both
            // read it.
            findViewById<ImageView>(R.id.iv_open_policy).isSelected = !findViewById<ImageView>(R.id.iv_open_policy).isSelected
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Ignores repeated taps so that one press cannot queue two dialogs.
            if (OtherUtils.isFastClick()) return@setOnClickListener

            // A position outside exchangeList, such as -1 when no tab is selected, falls back to
            // the default key.
            val exchange = findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout)?.selectedTabPosition?.let {
                 if (it >= 0 && it < exchangeList.size) {
                     exchangeList[it]
                 } else {
                     "binance"
                 }
            } ?: "binance"

            //如果开启了跟单，先判断对应的交易所是否有ApiKey，再进行以下操作
            if (findViewById<ImageView>(R.id.iv_open_policy).isSelected) {
                val exchangeApi = ExchangeInfo.getInstance().getExchangeApi(exchange)
                // A missing API record and an empty key both count as unbound. Nothing is saved,
                // and the dialog's action only opens the binding screen.
                if (exchangeApi?.apiKey.isNullOrEmpty()) {
                    //如果没有绑定过api：
                    val exchangeStr = AppUtil.getExchangeStr(this, exchange)
                    NewAlertDialog(
                        this, getString(R.string.action_required), String.format(getString(R.string.required_api_continue), exchangeStr),
                            getString(R.string.later), getString(R.string.go_connect)) {
                        ApiBindActivity.start(this, true)
                    }.show()
                    return@setOnClickListener
                }
            }

            val rate = findViewById<EditText>(R.id.edt_rate).text.toString().trim()
            if (rate.isEmpty()) {
                showToast(resources.getString(R.string.plz_profit_rate))
                return@setOnClickListener
            }
            // Input that cannot be parsed gives null, and null != false is true. So "abc" is
            // rejected the same way as "60", while "0" and "50" pass.
            if (rate.toBigDecimalOrNull()?.let { it < BigDecimal.ZERO || it > BigDecimal("50") } != false) {
                //未成交分润率限制在0 ~ 50%
                showToast(resources.getString(R.string.profit_rate_limit))
                return@setOnClickListener
            }
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_tips))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    // Stays disabled during the request so that a save cannot be sent twice;
                    // doFinally in syncSet enables it again.
                    findViewById<TextView>(R.id.tv_confirm).isEnabled = false
                    syncSet()
                }
                .show()
        }
    }

    private fun refreshExchangeList() {
        // With no server list, only the default key is used, giving one tab.
        if (SystemCenter.getInstance().exchangeList.isNullOrEmpty()) {
            exchangeList.add("binance")
        } else {
            SystemCenter.getInstance().exchangeList!!.forEach {
                // Keeps only the keys in this allow-list, in server order. Any other exchange gets
                // no tab.
                if (it.exchange == "binance" || it.exchange == "huobi" || it.exchange == "coinbasepro" || it.exchange == "indodax" || it.exchange == "kraken") {
                    exchangeList.add(it.exchange)
                }
            }
        }
        // The when repeats the same allow-list, so every entry gets a tab and positions stay
        // aligned with exchangeList.
        exchangeList.forEach {
            when(it) {
                "binance", "huobi", "coinbasepro", "indodax", "kraken" -> {
                    //根据exchangeList添加对应的item
                    findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).addTab(
                        findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).newTab().setText(AppUtil.getExchangeStr(this, it)))
                }
            }
        }
        findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout).addOnTabSelectedListener(object : com.google.android.material.tabs.TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: com.google.android.material.tabs.TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: com.google.android.material.tabs.TabLayout.Tab?) {
            }

            // Each new selection reloads that exchange's setting. Reselecting the current tab does
            // nothing.
            override fun onTabSelected(p0: com.google.android.material.tabs.TabLayout.Tab?) {
                getMineSyncSet()
            }
        })

    }

    private fun getMineSyncSet() {
        // doFinally closes this on success, on error and on disposal by the lifecycle.
        showLoadingDialog()
        val exchange = findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout)?.selectedTabPosition?.let {
            if (it >= 0 && it < exchangeList.size) {
                exchangeList[it]
            } else {
                "binance"
            }
        } ?: "binance"
        HttpManager.apiService.getSyncSet(UserInfo.getInstance().userBean?.id, exchange)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<SyncSetBean>() {
                override fun onSuccess(t: MutableList<SyncSetBean>?, total: Int) {
                    // Only the first record is used. An empty or null list turns the switch off
                    // and clears the rate.
                    val bean = if (t.isNullOrEmpty()) null else t[0]
                    // The switch is on only when the record has role "star" and status "open". Any
                    // other pair shows it off.
                    findViewById<ImageView>(R.id.iv_open_policy).isSelected = bean != null && bean.role == "star" && bean.status == "open"
                    // The rate is stored as a fraction and shown as a percent. For example
                    // "0.1500" × 100 = "15.0000", which strips to "15". A negative rate is shown
                    // as "0".
                    if (bean?.role.isNullOrEmpty().not() && bean?.rate.isNullOrEmpty().not()) {
                        //根据分润比例显示未成交分润比例（bean?.rate * 100）
                        findViewById<EditText>(R.id.edt_rate).setText(BigDecimal(if (bean!!.rate.toDouble() < 0) "0" else bean.rate).multiply(
                            BigDecimal("100")
                        ).stripTrailingZeros().toPlainString())
                    } else {
                        // Clears any rate left over from the previously selected tab.
                        findViewById<EditText>(R.id.edt_rate).setText("")
                    }
                }
            })
    }

    private fun syncSet() {
        showLoadingDialog()
        // Sends the switch state as the text status that the read side checks for.
        val status = if (findViewById<ImageView>(R.id.iv_open_policy).isSelected) "open" else "close"
        val exchange = findViewById<com.google.android.material.tabs.TabLayout>(R.id.tab_layout)?.selectedTabPosition?.let {
            if (it >= 0 && it < exchangeList.size) {
                exchangeList[it]
            } else {
                "binance"
            }
        } ?: "binance"

        // Converts a percent to a fraction, truncated to four decimals. For example "12.345"
        // becomes 0.12345, which is cut to 0.1234. Empty input becomes 0.0, although the confirm
        // handler already rejects it.
        val mRate = findViewById<EditText>(R.id.edt_rate).text.toString().trim().let {
            if (it.isEmpty()) 0.0 else {
                BigDecimal(it).divide(BigDecimal("100"), 4, RoundingMode.DOWN).toDouble()
            }
        }
        // Always saves under the role "star", the same role the loader checks for.
        val request = SyncSetRequest("star", status, exchange, mRate)
        HttpManager.apiService.syncSet(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // Enabled again after both success and failure, so the user can retry after an
                // error.
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(resources.getString(R.string.set_success))
                    // Closes the screen only after a successful save. On error the form stays open
                    // with its values.
                    finish()
                }
            })
    }

    /**
     * Layout that supplies every view ID looked up in this class.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_circle_admin_set
    }
}
