/*
 * Shows a three-page welcome carousel and, on confirm, routes the user onward based on activation,
 * membership and exchange state kept in the UserInfo and ExchangeInfo singletons. Setup builds the
 * pager and loads the activation fee into SystemCenter when none is cached. Confirm first loads
 * the activation level if it is unknown, then checkActivate either sends the user to account,
 * reloads exchange API keys, or checks the exchange connection. account reads the USDT balance and
 * opens RequiredActivity, while a connected member goes straight to RequiredCompleteActivity.
 * Every network step runs on the io scheduler, delivers on the main thread and is bound to the
 * activity lifecycle.
 */
package com.elmevex.royalq.login.activity

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

import com.google.gson.JsonObject
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.home.RequiredActivity
import com.elmevex.royalq.home.RequiredCompleteActivity
import com.elmevex.royalq.login.adapter.WelcomePageAdapter
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.util.ScaleAlphaPageTransformer
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.APIBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class WelcomeActivity : BaseActivity() {

    /**
     * Set in initViewPager; the fee callback uses it to redraw the pages after the fee arrives.
     */
    private var welcomePageAdapter: WelcomePageAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_welcome
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        // initViewPager must run before getActiveFee, or the fee callback would find a null
        // adapter and skip the redraw.
        initViewPager()
        val activeFee = SystemCenter.getInstance().activeFee
        // Fetches only when no fee is cached; account also loads the fee if it is still empty at
        // that point.
        if (activeFee.isNullOrEmpty()) {
            getActiveFee()
        }
        // Closing skips onboarding, opens MainActivity and finishes this screen so back does not
        // return here.
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // A null userLevel, which includes having no user bean, means activation data is not
            // loaded yet; getActivate fetches it and then continues into checkActivate.
            if (UserInfo.getInstance().getUserBean()?.userLevel == null) {
                getActivate()
            } else {
                checkActivate()
            }
        }
    }

    /**
     * An invalid or missing membership goes to account; a member with none of the five exchanges
     * configured reloads API keys first; anyone else goes to the connection check.
     */
    private fun checkActivate() {
        if (UserInfo.getInstance().getUserBean()?.isMembershipValid() == true) {
            // One configured exchange among these five is enough to skip the API reload.
            if (ExchangeInfo.getInstance().getExchangeApi("binance") == null
                && ExchangeInfo.getInstance().getExchangeApi("huobi") == null
                && ExchangeInfo.getInstance().getExchangeApi("coinbasepro") == null
                && ExchangeInfo.getInstance().getExchangeApi("indodax") == null
                && ExchangeInfo.getInstance().getExchangeApi("kraken") == null
            ) {
                userApi()
            } else {
                checkConnect()
            }
        } else {
            account()
        }
    }

    /**
     * Connected users finish at RequiredCompleteActivity; everyone else goes through account and
     * RequiredActivity.
     */
    private fun checkConnect() {
        if (!UserInfo.getInstance().isExchangeConnect()) {
            account()
        } else {
            startActivity(Intent(this, RequiredCompleteActivity::class.java))
            finish()
        }
    }

    private fun initViewPager() {
        // The first child of ViewPager2 is its internal RecyclerView; 20dp side padding with
        // clipToPadding off lets neighbouring pages show at the edges.
        findViewById<ViewPager2>(R.id.viewpager).getChildAt(0)?.let {
            it as RecyclerView
            it.setPadding(SizeUtils.dp2px(20f), 0, SizeUtils.dp2px(20f), 0)
            it.clipToPadding = false
        }
        val compositePageTransformer = CompositePageTransformer()
        // Transformers run in the order they are added: the 11dp margin first, then scale and
        // alpha.
        compositePageTransformer.addTransformer(MarginPageTransformer(SizeUtils.dp2px(11f)))
        val scaleAlphaPageTransformer = ScaleAlphaPageTransformer()
        scaleAlphaPageTransformer.setType(transformerToViewPager = true, transformerToFragment = false)
        compositePageTransformer.addTransformer(scaleAlphaPageTransformer)
        findViewById<ViewPager2>(R.id.viewpager).setPageTransformer(compositePageTransformer)

        welcomePageAdapter = WelcomePageAdapter(this)
        findViewById<ViewPager2>(R.id.viewpager).adapter = welcomePageAdapter
        // Dots fill up to and including the selected page, so on page 1 dots 0 and 1 are lit and
        // dot 2 is not.
        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val childCount = findViewById<LinearLayout>(R.id.layout_page_indicator).childCount
                for (index in 0 until if (childCount > 0) childCount else 0) {
                    val iv = findViewById<LinearLayout>(R.id.layout_page_indicator).getChildAt(index) as ImageView
                    if (index <= position) {
                        iv.setImageResource(R.drawable.bg_rect_4_ffbb3d_shape)
                    } else {
                        iv.setImageResource(R.drawable.bg_rect_4_fbfcfd_shape)
                    }
                }
            }
        })
        // Clears the layout before adding the three dots; the page callback casts every child to
        // ImageView.
        findViewById<LinearLayout>(R.id.layout_page_indicator).removeAllViews()
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val lp6 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only the first two dots get the 8dp end margin, so the last dot has no trailing gap.
        lp6.marginEnd = SizeUtils.dp2px(8f)
        // The count is fixed at three and is not read from the adapter.
        for (index in 0 until 3) {
            val iv = ImageView(this)
            // Uses the same rule as onPageSelected, so with currentItem 0 only the first dot
            // starts lit.
            if (index <= findViewById<ViewPager2>(R.id.viewpager).currentItem) {
                iv.setImageResource(R.drawable.bg_rect_4_ffbb3d_shape)
            } else {
                iv.setImageResource(R.drawable.bg_rect_4_fbfcfd_shape)
            }
            if (index < 2) {
                iv.layoutParams = lp6
            } else {
                iv.layoutParams = lp
            }
            findViewById<LinearLayout>(R.id.layout_page_indicator).addView(iv)
        }
    }

    private fun getActiveFee() {
        HttpManager.getApiService().sysConfig("activate_cost")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    val activeFee = t["data"].asString
                    // An empty value falls back to "120", so the fee is non-empty afterwards and
                    // no later check fetches it again.
                    SystemCenter.getInstance().activeFee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    welcomePageAdapter?.notifyDataSetChanged()
                }
            })
    }

    private fun getActivate() {
        showLoadingDialog()
        // Disabling confirm blocks repeated taps while the request runs; doFinally enables it
        // again after success, error or disposal.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        HttpManager.getApiService().getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<ActivateBean>(){
                override fun onSuccess(t: ActivateBean?) {
                    // With no stored user bean nothing is written, but checkActivate still runs
                    // and sends the user to account.
                    UserInfo.getInstance().getUserBean()?.also {
                        // Missing fields get zero, false or empty defaults; studentTime and
                        // canJoinCount are copied as they are, null included.
                        it.userLevel = t?.level ?: 0
                        it.expireAt = t?.expireAt ?: 0L
                        it.autoRenew = t?.autoRenew ?: false
                        it.missReward = t?.missReward ?: 0.0
                        it.instructor = t?.instructor ?: ""
                        it.studentTime = t?.studentTime
                        it.canJoinCount = t?.canJoinCount
                        // Saved only after every field is assigned, so one update covers all of
                        // them.
                        UserInfo.getInstance().updateUserInfo()
                    }
                    // Runs even when t is null; the zeroed level and expiry then go through the
                    // membership check like any other values.
                    checkActivate()
                }
            })
    }

    private fun userApi() {
        showLoadingDialog()
        // Blocks repeated taps while the keys load; doFinally enables the button again.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        HttpManager.getApiService().getApi()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<List<APIBean>>() {
                override fun onSuccess(t: List<APIBean>?) {
                    UserInfo.getInstance().refreshExchangeApi(t)
                    // refreshExchangeApi runs before checkConnect, which then reads
                    // isExchangeConnect.
                    checkConnect()
                }
            })
    }

    /**
     * Opens RequiredActivity with the USDT balance on success, or without a balance on error; both
     * paths finish this activity.
     */
    private fun account() {
        val apiService = HttpManager.getApiService()
        // Load the activation fee first when it is not known yet
        val observable = if (SystemCenter.getInstance().activeFee.isNullOrEmpty())
            // flatMap chains the fee request before the account request, so both share one
            // subscription and a failure in either reaches onError.
            apiService.sysConfig("activate_cost").flatMap {
                val activeFee = it["data"].asString
                SystemCenter.getInstance().activeFee = if (activeFee.isNullOrEmpty()) "120" else activeFee
                // The user id is null when no user bean is stored and is passed on unchanged.
                apiService.account(UserInfo.getInstance().getUserBean()?.id)
            } else
            apiService.account(UserInfo.getInstance().getUserBean()?.id)
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>(){
                override fun onSuccess(t: List<AccountBean>?) {
                    // Stays "0" when the list is null, empty or has no USDT entry; if several USDT
                    // entries exist, the last one wins.
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    // RequiredCompleteActivity goes in as the follow-up intent, and the balance
                    // string goes along with it.
                    RequiredActivity.start(
                        this@WelcomeActivity,
                        Intent(this@WelcomeActivity, RequiredCompleteActivity::class.java),
                        balance
                    )
                    finish()
                }

                override fun onError(e: Throwable) {
                    // No balance is passed here, so the two-argument form of
                    // RequiredActivity.start is used.
                    RequiredActivity.start(
                        this@WelcomeActivity,
                        Intent(this@WelcomeActivity, RequiredCompleteActivity::class.java)
                    )
                    finish()
                }
            })
    }
}
