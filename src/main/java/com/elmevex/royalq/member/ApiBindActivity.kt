/*
 * Shows the exchanges the user can connect by API key and sends a tap to that exchange's key-entry
 * screen, or to an activation check when the membership has expired and that exchange has no
 * stored key. The list comes from a shared SystemCenter cache or from the server on each resume,
 * filtered to five exchange ids. It is then extended with any exchange for which the server
 * already holds a key. The header text and icon follow UserInfo's connection flag. The activation
 * check compares the user's USDT balance with the activation fee and opens either activation or
 * deposit.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.exchange.binance.BinanceApiActivity
import com.elmevex.royalq.exchange.coinbase.CoinbaseApiActivity
import com.elmevex.royalq.exchange.huobi.HuobiApiActivity
import com.elmevex.royalq.exchange.indodax.IndodaxApiActivity
import com.elmevex.royalq.exchange.kraken.KrakenApiActivity
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.member.adpater.ApiBindAdapter
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ExchangeBean
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

class ApiBindActivity : BaseSwipeActivity() {


    /**
     * Created in init; the refresh helpers test isInitialized before notifying it.
     */
    private lateinit var adapter: ApiBindAdapter
    /**
     * Handed to the adapter in init; the helpers clear and refill this same list instance and then
     * notify the adapter, rather than assigning a new list.
     */
    private val exchangeList: MutableList<String> = mutableListOf<String>()
    /**
     * Whether an OK result from a key-entry screen closes this screen; true when the extra is
     * absent.
     */
    private var finish: Boolean = true
    /**
     * Passed on unchanged to every key-entry screen; null when the caller supplied none.
     */
    private var completeIntent: Intent? = null


    companion object {
        private const val EXTRA_FINISH = "EXTRA_FINISH"
        private const val EXTRA_CLS = "EXTRA_CLS"

        /**
         * cls travels as a Parcelable extra and is later forwarded to the chosen exchange's
         * key-entry screen.
         */
        fun start(context: Context, finish: Boolean, cls: Intent? = null) {
            val intent = Intent(context, ApiBindActivity::class.java)
            intent.putExtra(EXTRA_FINISH, finish)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivity(intent)
        }
    }


    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // A missing intent or extra both give true, matching the field default.
        finish = intent?.getBooleanExtra(EXTRA_FINISH, true) ?: true
        completeIntent = intent?.getParcelableExtra(EXTRA_CLS)
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = NoScrollLinearManager(this)

        adapter = ApiBindAdapter(this, exchangeList)
        adapter.setOnItemClickListener(object : ApiBindAdapter.OnItemClickListener {
            override fun onItemClick(exchange: String) {
                val exchangeApi = ExchangeInfo.getInstance().getExchangeApi(exchange)
                // Only an exchange without a stored key triggers the membership check; one that
                // already has a key opens its screen even for an expired membership.
                if (exchangeApi?.apiKey.isNullOrEmpty()) {
                    val userBean = UserInfo.getInstance().userBean
                    // A null user bean skips the expiry check and goes straight to the key-entry
                    // screen.
                    if (userBean != null && userBean.isMembershipExpired) {
                        ExpiredDialog(this@ApiBindActivity) {
                            // fetch the activation fee first if it isn't cached yet
                            val activeFee = SystemCenter.getInstance().activeFee
                            if (activeFee.isNullOrEmpty()) {
                                checkBalanceForActivateWithFee()
                            } else {
                                checkBalanceForActivate()
                            }
                        }.show()
                        // Stops here so the key-entry screen is not opened alongside the dialog.
                        return
                    }
                }
                // These ids must match the ones accepted in refreshExchangeList and userApi; any
                // other id does nothing. Request code 100 is the value onActivityResult tests.
                when (exchange) {
                    "binance" -> BinanceApiActivity.start(this@ApiBindActivity, completeIntent, 100)
                    "huobi" -> HuobiApiActivity.start(this@ApiBindActivity, completeIntent, 100)
                    "coinbasepro" -> CoinbaseApiActivity.start(this@ApiBindActivity, completeIntent, 100)
                    "indodax" -> IndodaxApiActivity.start(this@ApiBindActivity, completeIntent, 100)
                    "kraken" -> KrakenApiActivity.start(this@ApiBindActivity, completeIntent, 100)
                }
            }

        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // Sets the header from whatever UserInfo holds now; userApi sets it again once the stored
        // keys arrive.
        refreshBindStatus()

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_doubt).setOnClickListener {
            startActivity(Intent(mContext, WebActivity::class.java).apply {
                putExtra("extra_url", "https://news.example/#/articles/363")
            })
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_api_bind
    }

    /**
     * Runs on every return to the screen, so the list and stored keys are reloaded after a
     * key-entry screen comes back.
     */
    override fun onResume() {
        super.onResume()
        // Uses the shared cache when it has entries; otherwise fetches from the server first.
        if (SystemCenter.getInstance().exchangeList.isNullOrEmpty()) {
            getExchangeList()
        } else {
            refreshExchangeList()
        }
        // Runs alongside the list fetch, and the two callbacks can complete in either order.
        userApi()
    }


    private fun getExchangeList() {
        HttpManager.apiService.getExchangeList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseListObserver3<ExchangeBean>() {
                override fun onSuccess(t: List<ExchangeBean>?, total: Int) {
                    // The result is stored even when null or empty, but only a non-empty list is
                    // persisted as JSON.
                    SystemCenter.getInstance().exchangeList = t
                    if (!t.isNullOrEmpty()) {
                        SPUtils.getInstance().put("sp_exchange_list", Gson().toJson(t))
                    }
                    refreshExchangeList()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // On failure the list is still rebuilt from whatever the cache holds, which
                    // may leave binance alone.
                    refreshExchangeList()
                }

            })
    }

    /**
     * Rebuilds from the cache keeping only the five supported ids; for example, a cache of
     * [binance, okx, kraken] gives [binance, kraken], and a null or empty cache gives [binance].
     */
    private fun refreshExchangeList() {
        exchangeList.clear()
        if (SystemCenter.getInstance().exchangeList.isNullOrEmpty()) {
            exchangeList.add("binance")
        } else {
            SystemCenter.getInstance().exchangeList?.forEach {
                if (it.exchange == "binance" || it.exchange == "huobi" || it.exchange == "coinbasepro" || it.exchange == "indodax" || it.exchange == "kraken") {
                    exchangeList.add(it.exchange)
                }
            }
        }
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }

    }

    private fun userApi() {
        HttpManager.apiService.getApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<List<APIBean>>() {
                override fun onSuccess(t: List<APIBean>?) {
                    UserInfo.getInstance().refreshExchangeApi(t)

                    // Adds exchanges that have a non-empty key but are missing from the list,
                    // skipping duplicates and unsupported ids. For example, list [binance] with
                    // keys for huobi and kraken becomes [binance, huobi, kraken].
                    t?.forEach {
                        if (!it.apiKey.isNullOrEmpty() && !exchangeList.contains(it.exchange) && (it.exchange == "binance" || it.exchange == "huobi" || it.exchange == "coinbasepro" || it.exchange == "indodax" || it.exchange == "kraken")) {
                            exchangeList.add(it.exchange!!)
                        }
                    }

                    if (::adapter.isInitialized) {
                        adapter.notifyDataSetChanged()
                    }

                    // Called after refreshExchangeApi, so the header reads UserInfo after it has
                    // received the new key list.
                    refreshBindStatus()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    if (::adapter.isInitialized) {
                        adapter.notifyDataSetChanged()
                    }
                }
            })
    }

    private fun refreshBindStatus() {

        if (UserInfo.getInstance().isExchangeConnect) {
            findViewById<AppCompatTextView>(R.id.tv_bind_title).text = getString(R.string.connect_exchange_complete)
            findViewById<AppCompatTextView>(R.id.tv_bind_desc).text = getString(R.string.connect_exchange_complete_des)
            findViewById<ImageView>(R.id.iv_api_icon).setImageResource(R.drawable.ic_api_bind_teal)
        } else {
            findViewById<AppCompatTextView>(R.id.tv_bind_title).text = getString(R.string.connect_exchange)
            findViewById<AppCompatTextView>(R.id.tv_bind_desc).text = getString(R.string.connect_exchange_desc)
            findViewById<ImageView>(R.id.iv_api_icon).setImageResource(R.drawable.ic_api_bind_blue)

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // All three conditions must hold; with finish false the user comes back to this screen
        // after binding.
        if (resultCode == Activity.RESULT_OK && requestCode == 100 && finish) {
            finish()
        }
    }


    /**
     * Chains two requests with flatMap: the fee config is read and cached first, and only then are
     * the accounts requested. One loading dialog covers both and is dismissed in doFinally on
     * success, error or disposal.
     */
    private fun checkBalanceForActivateWithFee() {
        showLoadingDialog()
        val apiService = HttpManager.apiService
        apiService.sysConfig("activate_cost")
            .flatMap {
                // Reads the "data" field of the config response as a string; an empty value is
                // cached as "120".
                val fee = it.get("data").asString
                SystemCenter.getInstance().activeFee = if (fee.isNullOrEmpty()) {
                    "120"
                } else {
                    fee
                }
                apiService.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean?>?>() {
                override fun onSuccess(t: List<AccountBean?>?) {
                    // Balance stays "0" when the list is null or has no USDT entry; with several
                    // USDT entries the last one wins.
                    var balance = "0"
                    if (t != null)
                        for (accountBean in t) {
                            if (accountBean?.asset == "USDT") {
                                balance = accountBean.balance
                            }
                        }
                    val activeFee = SystemCenter.getInstance().activeFee
                    // Falls back to "120" again in case the cached fee is empty when this callback
                    // runs.
                    val fee = if (activeFee.isNullOrEmpty()) {
                        "120"
                    } else {
                        SystemCenter.getInstance().activeFee
                    }
                    // compareTo returns -1, 0 or 1, so this is sufficient exactly when balance >=
                    // fee; for example, balance "100" with fee "120" gives false and opens
                    // deposit, while "120" gives true and opens activation.
                    showActivateRequiredDialog(!(BigDecimal(balance).compareTo(BigDecimal(fee)) <= -1))

                }
            })

    }

    /**
     * Same balance check as checkBalanceForActivateWithFee, but with a single account request
     * because the fee is already cached.
     */
    private fun checkBalanceForActivate() {
        showLoadingDialog()
        HttpManager.apiService
            .account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(
                bindToLifecycle()
            )
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean?>?>() {
                override fun onSuccess(t: List<AccountBean?>?) {
                    var balance = "0"
                    if (t != null)
                        for (accountBean in t) {
                            if (accountBean?.asset == "USDT") {
                                balance = accountBean.balance
                            }
                        }
                    val activeFee = SystemCenter.getInstance().activeFee
                    val fee = if (activeFee.isNullOrEmpty()) {
                        "120"
                    } else {
                        SystemCenter.getInstance().activeFee
                    }
                    // Same comparison as above: a balance at least equal to the fee counts as
                    // sufficient.
                    showActivateRequiredDialog(!(BigDecimal(balance).compareTo(BigDecimal(fee)) <= -1))
                }
            })
    }


    private fun showActivateRequiredDialog(sufficient: Boolean) {
        // Enough USDT opens activation directly; otherwise the deposit screen opens with the
        // "VERIFY_ACTIVATE" tag.
        if (sufficient) {
            ActivateActivity.start(this)
        } else {
            DepositActivity.start(this, "VERIFY_ACTIVATE")
        }
    }

}
