/*
 * Shows one user's profile header and a tab per supported exchange, each tab holding a
 * SymbolRateFragment built for that exchange and the user id from the intent. init reads the
 * extras, fills the header, builds the exchange list from SystemCenter, then wires the fragments
 * into a ViewPager2 and a TabLayout. The total profit comes from the intent when it is given;
 * otherwise userProfit fetches the user's API entries and shows the sum of their profit rates.
 * Selecting a page calls getTradeSet on that page's fragment.
 */
package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import de.hdodenhof.circleimageview.CircleImageView
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.APIBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import java.math.BigDecimal

class StrategyHomeActivity : BaseSwipeActivity() {

    companion object {
        const val EXTRA_ID = "extra_id"
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_USER = "extra_user"
        const val EXTRA_PROFIT = "extra_profit"

        fun start(context: Context, userId: String?, nickname: String?, username: String? = null, totalProfit: String? = null) {
            val intent = Intent(context, StrategyHomeActivity::class.java)
            intent.putExtra(EXTRA_ID, userId)
            intent.putExtra(EXTRA_NAME, nickname)
            intent.putExtra(EXTRA_USER, username)
            intent.putExtra(EXTRA_PROFIT, totalProfit)
            context.startActivity(intent)
        }
    }

    /**
     * Built once in init and shared by the adapter and the page-change callback, both of which
     * index it by page position.
     */
    private var mFragments: ArrayList<Fragment>? = null
    private var userId: String? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        userId = intent?.getStringExtra(EXTRA_ID)
        val nickname = intent?.getStringExtra(EXTRA_NAME)
        val username = intent?.getStringExtra(EXTRA_USER)
        val totalProfit = intent?.getStringExtra(EXTRA_PROFIT)

        AppUtil.loadHeadImage(this, userId, findViewById<CircleImageView>(R.id.civ_head))
        findViewById<TextView>(R.id.tv_name).text = nickname
        // With no username the view keeps whatever text the layout gives it; otherwise it shows
        // the username passed through OtherUtils.markEmail.
        if (!username.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_username).text = OtherUtils.markEmail(username)
        }
        if (!totalProfit.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_total_profit).text = OtherUtils.percentNumberFormatLocal(totalProfit)
        } else {
            userProfit()
        }


        val exchangeList = ArrayList<String>()
        val systemCenterExchangeList = SystemCenter.getInstance().exchangeList
        // An empty or null SystemCenter list still yields one tab, for binance. Otherwise only the
        // five listed names are kept, in SystemCenter order, and a name that appears twice gives
        // two tabs.
        if (systemCenterExchangeList.isNullOrEmpty()) {
            exchangeList.add("binance")
        } else {
            systemCenterExchangeList.forEach { it.exchange.let { exchange ->
                if (exchange in listOf("binance", "huobi", "coinbasepro", "indodax", "kraken")) {
                    exchangeList.add(exchange)
                }
            } }
        }

        mFragments = ArrayList()
        val titleList = ArrayList<String>()
        exchangeList.forEach {
            // This checks the same five names as above, so every entry kept there passes here.
            // titleList grows alongside mFragments, so titleList[i] labels page i.
            if (it in listOf("kraken", "coinbasepro", "binance", "huobi", "indodax")) {
                mFragments?.add(SymbolRateFragment.newInstance(it, userId))
                titleList.add(AppUtil.getExchangeStr(this, it))
            }
        }

        // 设置viewpager2的适配器
        findViewById<ViewPager2>(R.id.view_pager).adapter = object :
            FragmentStateAdapter(supportFragmentManager, lifecycle) {
            override fun getItemCount(): Int {
                return mFragments!!.size
            }

            override fun createFragment(position: Int): Fragment {
                return mFragments!![position]
            }
        }

        // 设置viewPager2的预加载数量
        if (mFragments!!.size > 1) {
            // ViewPager2 rejects a limit below 1, hence the guard. A limit of size - 1 keeps every
            // page alive; for example, three exchanges give a limit of 2.
            findViewById<ViewPager2>(R.id.view_pager).offscreenPageLimit = mFragments!!.size - 1
        }

        // Fails with a NullPointerException if the layout has no such view, before the mediator is
        // attached.
        val tabLayout =
            findViewById<TabLayout>(com.royalq.royalq.R.id.tab_layout) ?: throw NullPointerException("null cannot be cast to non-null type com.google.android.material.tabs.TabLayout")
        // 关联
        TabLayoutMediator(tabLayout, findViewById(R.id.view_pager)
        ) { tab, position ->
            tab.text = titleList[position]
        }.attach()

        findViewById<ViewPager2>(R.id.view_pager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // The cast holds because every fragment added to mFragments is a SymbolRateFragment.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                ( mFragments!![position] as SymbolRateFragment).getTradeSet()
            }
        })
    }

    private fun userProfit() {
        HttpManager.apiService.getApi(null, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<List<APIBean>>() {
                override fun onSuccess(t: List<APIBean>) {
                    // Adds up every entry's profitRate, reading a null or empty one as 0. For
                    // example, rates "1.5", null and "-0.2" give 1.3, and an empty list leaves 0.
                    var profit = BigDecimal("0")
                    if (!t.isNullOrEmpty()) {
                        t.forEach {
                            profit = profit.add(BigDecimal(if (it.profitRate.isNullOrEmpty()) "0" else it.profitRate))
                        }
                    }

                    // toPlainString avoids exponent notation, so percentNumberFormatLocal gets a
                    // plain decimal such as "1.3".
                    findViewById<TextView>(R.id.tv_total_profit).text = OtherUtils.percentNumberFormatLocal(profit.toPlainString())
                }
            })
    }

    override fun getLayoutId(): Int = R.layout.activity_strategy_home
}
