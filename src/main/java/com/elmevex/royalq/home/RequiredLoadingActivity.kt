/*
 * Shows a progress-bar loading screen after startup and decides whether to open MainActivity or
 * RequiredActivity. init starts the bar animation. If the stored user has a level, it runs the
 * local checks at once; otherwise it first fetches activation data from the server. The checks go
 * checkActivate, then userApi or checkConnect, then account, and each path ends by finishing the
 * bar and starting the next screen. preLoading, finishLoading and onDestroy share mLoadingTimer,
 * and finishLoading cancels the earlier timer before it starts its own.
 */
package com.elmevex.royalq.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar

import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Timer
import java.util.TimerTask

class RequiredLoadingActivity : BaseActivity() {

    companion object {
        /**
         * Key for an optional follow-up Intent; init reads it back into completeIntent, which is
         * then passed to RequiredActivity.
         */
        private const val EXTRA_CLS = "EXTRA_CLS"

        fun start(context: Context, cls: Intent? = null) {
            val intent = Intent(context, RequiredLoadingActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            context.startActivity(intent)
        }
    }

    private var mLoadingTimer: Timer? = null
    private var completeIntent: Intent? = null

    override fun init(savedInstanceState: Bundle?) {
        super.setStatusBarTranslucent(null)
        val intent = intent
        completeIntent =
            intent?.getParcelableExtra<Intent>(EXTRA_CLS)

        preLoading()

        // A null or zero level means activation data must be fetched first. Any other level, for
        // example 2, goes straight to checkActivate.
        if (UserInfo.getInstance().userBean?.userLevel != null
            && UserInfo.getInstance().userBean?.userLevel != 0
        ) {
            checkActivate()
        } else {
            getActivate()
        }
    }

    private fun checkActivate() {
        // Without a user or a valid membership, the flow skips the exchange checks and goes to
        // account(), which ends in RequiredActivity.
        if (UserInfo.getInstance().userBean != null && UserInfo.getInstance().userBean!!.isMembershipValid()) {
            // If any one of the five exchange keys is already stored, the connection is checked
            // directly. Otherwise the key list is fetched from the server first.
            if (ExchangeInfo.getInstance().getExchangeApi("binance") != null
                || ExchangeInfo.getInstance().getExchangeApi("huobi") != null
                || ExchangeInfo.getInstance().getExchangeApi("coinbasepro") != null
                || ExchangeInfo.getInstance().getExchangeApi("indodax") != null
                || ExchangeInfo.getInstance().getExchangeApi("kraken") != null
            ) {
                checkConnect()
            } else {
                userApi()
            }
        } else {
            account()
        }
    }

    private fun checkConnect() {
        // Only a connected exchange leads to MainActivity, and only after the bar reaches 100.
        if (UserInfo.getInstance().isExchangeConnect()) {
            finishLoading {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        } else {
            account()
        }
    }

    // Advances the progress bar step by step up to 90% while the requests are running.
    private fun preLoading() {

        // The timer ticks every 20 ms and adds 1 per tick, so a bar starting at 0 reaches 90 after
        // about 90 ticks (about 1.8 s) and then stops. The last 10 are left for finishLoading.
        val timer = Timer()
        mLoadingTimer = timer
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Timer callbacks run on a background thread, so the ProgressBar is only touched
                // inside runOnUiThread.
                runOnUiThread {
                    val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                    if (progressBar.getProgress() < 90) {
                        progressBar.setProgress(progressBar.getProgress() + 1)
                    } else {
                        timer.cancel()
                    }
                }
            }
        }, 0, 20)
    }

    // Fills the progress bar up to 100% and then runs the callback once.
    private fun finishLoading(callback: () -> Unit) {
        // Stops the preLoading timer so two timers do not advance the same bar.
        mLoadingTimer?.cancel()
        mLoadingTimer = Timer()
        // Blocks already posted to the main thread can still run after cancel and see progress at
        // 100. The flag makes sure the callback runs only on the first of them.
        var canCallBack = false

        mLoadingTimer!!.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
                    if (progressBar.getProgress() < 100) {
                        progressBar.setProgress(progressBar.getProgress() + 1)
                    } else {
                        mLoadingTimer!!.cancel()

                        if (!canCallBack) {
                            callback.invoke()
                            canCallBack = true
                        }
                    }
                }
            }
        }, 0, 20)
    }

    private fun getActivate() {

        HttpManager.apiService.getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<ActivateBean?>() {
                override fun onSuccess(t: ActivateBean?) {
                    if (UserInfo.getInstance().userBean != null) {
                        UserInfo.getInstance().userBean?.let { user ->
                            user.userLevel = t?.level ?: 0
                            user.expireAt = t?.expireAt ?: 0L
                            user.autoRenew = t?.autoRenew ?: false
                            user.missReward = t?.missReward ?: 0.0
                            user.instructor = t?.instructor ?: ""
                            user.studentTime = t?.studentTime
                            user.canJoinCount = t?.canJoinCount
                            // Saves the edited user record after all the fields are set.
                            UserInfo.getInstance().updateUserInfo()
                        }
                    }
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                    // checkActivate never calls getActivate, so re-running the checks here cannot
                    // loop back to this request.
                    checkActivate()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Runs the checks with the user record as it is.
                    checkActivate()
                }
            })
    }

    private fun userApi() {

        HttpManager.apiService.getApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<List<APIBean>>() {
                override fun onSuccess(t: List<APIBean>?) {
                    // Both success and error continue to checkConnect, so a failed fetch still
                    // leads to the connection check with whatever keys are stored.
                    UserInfo.getInstance().refreshExchangeApi(t)
                    checkConnect()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    checkConnect()
                }
            })
    }

    private fun account() {
        var service = HttpManager.apiService
        var cost = SystemCenter.getInstance().activeFee
        // If no fee is cached, the activate_cost config is fetched and cached first, then the
        // account request follows in the same chain. Otherwise only the account request is made.
        var accountRequest =
            if (cost.isNullOrEmpty()) service.sysConfig("activate_cost")
                .flatMap { response ->
                    var cost = response.get("data").asString
                    // Falls back to the default activation fee when none is configured
                    SystemCenter.getInstance().activeFee = if (cost.isNullOrEmpty()) "120" else cost
                    service.account(UserInfo.getInstance().userBean?.id)
                }
            else service.account(UserInfo.getInstance().userBean?.id)
        // The account request runs on the io scheduler, and its results are handled on the main
        // thread.
        accountRequest.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object :
                ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(response: List<AccountBean>?) {
                    var usdtValue = "0"
                    // Keeps the balance of the last USDT entry. If there is none, "0" is passed
                    // on.
                    response?.forEach {
                        if (it.asset == "USDT") {
                            usdtValue = it.balance
                        }
                    }

                    finishLoading {
                        RequiredActivity.start(this@RequiredLoadingActivity, completeIntent, usdtValue)
                        finish()
                    }
                }

                override fun onError(e: Throwable) {
                    // On error RequiredActivity opens at once, without a balance and without
                    // waiting for the bar to finish.
                    RequiredActivity.start(this@RequiredLoadingActivity, completeIntent)
                    finish()
                }
            })

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_required_loading
    }

    override fun onDestroy() {
        // Cancels the running timer so no more ticks post work for a destroyed activity.
        mLoadingTimer?.cancel()
        super.onDestroy()
    }
}
