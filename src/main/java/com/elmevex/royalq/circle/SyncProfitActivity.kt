/*
 * Shows profit pages in tabs, one SyncProfitFragment per supported exchange. Tab titles come from
 * SystemCenter's exchange list, kept only for five exchange names, and fall back to binance when
 * the list is missing or nothing matches. ViewPager2 builds a fragment per title,
 * TabLayoutMediator labels the tabs, and selecting a page calls that fragment's loadData.
 * setTotalProfit writes a formatted USDT total into the header.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.elmevex.royalq.R
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import kotlinx.android.synthetic.main.activity_sync_profit.*
import java.util.ArrayList

class SyncProfitActivity: BaseSwipeActivity() {

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)

        val titles = ArrayList<String>()
        // A missing or empty exchange list still yields one binance tab, so the pager never has
        // zero pages.
        if (SystemCenter.instance.exchangeList.isNullOrEmpty()) {
            titles.add("binance")
        } else {
            for (bean in SystemCenter.instance.exchangeList!!) {
                // Only these five names get a tab, in the order exchangeList gives them.
                if (bean.exchange == "binance"||
                    bean.exchange == "huobi"||
                    bean.exchange == "coinbasepro"||
                    bean.exchange == "indodax"||
                    bean.exchange == "kraken") {
                    titles.add(bean.exchange)
                }
            }
            if (titles.isEmpty()) {
                titles.add("binance")
            }
        }

        vp_profit.adapter = object : FragmentStateAdapter(supportFragmentManager, lifecycle) {
            override fun getItemCount() = titles.size
            override fun createFragment(position: Int) = SyncProfitFragment.newInstance(titles[position])
        }
        if (titles.size>1){
            // Keeps every page created, for example a limit of 2 with 3 tabs, so switching tabs
            // does not destroy and rebuild fragments.
            vp_profit.offscreenPageLimit = titles.size - 1
        }

        TabLayoutMediator(tab_layout_profit as TabLayout, vp_profit) {
                tab, position ->
            tab.text = AppUtil.getExchangeStr(this, titles[position])
        }.attach()

        vp_profit.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // FragmentStateAdapter tags its fragments "f" + item id
                (supportFragmentManager.findFragmentByTag("f${position}") as SyncProfitFragment).loadData()
            }
        })
    }

    fun setTotalProfit(amount: String?) {
        tv_total_profit?.let {
            // The amount is formatted by OtherUtils with 8 passed as the digit argument, then
            // suffixed with USDT; let skips the update when the view is null.
            it.text = "${OtherUtils.numberFormatLocalMax(amount, 8)} USDT"
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_sync_profit
    }
}
