package com.elmevex.royalq.circle

import android.os.Bundle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.elmevex.royalq.R
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.component.common.BaseSwipeActivity
import kotlinx.android.synthetic.main.activity_mine_sync.*
import java.util.ArrayList

/**
 * 我的同步设置：每个交易所一页 MineSyncFragment
 */
class MineSyncActivity : BaseSwipeActivity() {

    override fun init(savedInstanceState: Bundle?) {
        val titles = ArrayList<String>()
        // With no exchange list there is still one "binance" tab, so the pager is never empty.
        if (SystemCenter.instance.exchangeList.isNullOrEmpty()) {
            titles.add("binance")
        } else {
            for (bean in SystemCenter.instance.exchangeList!!) {
                if (bean.exchange == "binance" ||
                    bean.exchange == "huobi" ||
                    bean.exchange == "coinbasepro" ||
                    bean.exchange == "indodax" ||
                    bean.exchange == "kraken") {
                    titles.add(bean.exchange)
                }
            }
            if (titles.isEmpty()) {
                titles.add("binance")
            }
        }

        vp_sync.adapter = object : FragmentStateAdapter(supportFragmentManager, lifecycle) {
            override fun getItemCount() = titles.size
            override fun createFragment(position: Int) = MineSyncFragment.newInstance(titles[position])
        }
        if (titles.size > 1) {
            vp_sync.offscreenPageLimit = titles.size - 1
        }

        TabLayoutMediator(tab_layout_sync as TabLayout, vp_sync) { tab, position ->
            tab.text = AppUtil.getExchangeStr(this, titles[position])
        }.attach()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_mine_sync
    }
}
