/*
 * Shows a pager of SymbolFragment pages, one per supported exchange, with a dropdown to switch
 * exchange and a button that opens asset conversion. init calls refreshExchange first, which fills
 * exchangeList and mFragments in the same order and installs the pager adapter and popup. Every
 * later lookup finds the current page with exchangeList.indexOf(exchange), so it relies on the two
 * lists staying parallel. Only one page is marked visible at a time: after a swipe settles, and
 * when the fragment is shown again. Conversion is allowed only when an exchange is connected, an
 * API key is bound, and the per-exchange cooldown has passed.
 */
package com.elmevex.royalq.home

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.CheckPopupWindow
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.exchange.ExchangeInfo
import com.elmevex.royalq.member.ApiBindActivity
import com.elmevex.royalq.transaction.ConvertActivity
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.NoScrollViewPager

import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo

class TransactionFragment : BaseFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_transaction
    }

    private var exchangePopupWindow: CheckPopupWindow? = null
    /**
     * Pages in the same order as exchangeList; every element is a SymbolFragment, and the casts
     * below depend on that.
     */
    var mFragments = ArrayList<Fragment>()

    /**
     * The selected exchange. It starts as "binance" and is changed only by the popup callback.
     */
    private var exchange = "binance"
    private val exchangeList = ArrayList<String>()

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        refreshExchange()

        // Set when a page is selected and cleared once scrolling stops, so visibility is switched
        // once per page change.
        var changePosition: Boolean = false

        requireView().findViewById<NoScrollViewPager>(R.id.vp_tran).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // A state of 0 is ViewPager's idle state. All pages are hidden first, then only
                // the settled page is shown.
                if (state == 0 && changePosition) {
                    changePosition = false
                    for (fragment in mFragments) {
                        (fragment as SymbolFragment).setVisible(false)
                    }
                    (mFragments[view?.findViewById<NoScrollViewPager>(R.id.vp_tran)?.currentItem
                        ?: 0] as SymbolFragment).setVisible(true)
                }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                changePosition = true
            }
        })

        // The popup is built in refreshExchange, so it exists by the time this click can happen.
        requireView().findViewById<AppCompatTextView>(R.id.tv_exchange).setOnClickListener {
            exchangePopupWindow?.showAsDropDown(
                view?.findViewById<View>(R.id.tv_exchange),
                0,
                0,
                Gravity.BOTTOM
            )
        }

        requireView().findViewById<TextView>(R.id.tv_convert_asset).text =
            String.format(requireContext().getString(R.string.convert_asset), "USDT")

        requireView().findViewById<LinearLayout>(R.id.ll_convert_assets).setOnClickListener {
            // Quick repeated taps are ignored.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (UserInfo.getInstance().isExchangeConnect) {
                val exchangeApi = ExchangeInfo.getInstance().getExchangeApi(exchange)
                // This is true when no API record exists or its key is empty. The dialog's
                // callback opens ApiBindActivity to bind one.
                if (exchangeApi?.apiKey.isNullOrEmpty()) {
                    NewAlertDialog(
                        requireContext(),
                        getString(R.string.action_required),
                        String.format(
                            getString(R.string.required_api_continue),
                            AppUtil.getExchangeStr(
                                requireContext(),
                                exchange
                            )
                        ),
                        getString(R.string.later),
                        getString(R.string.go_connect)
                    ) {
                        startActivity(
                            Intent(
                                requireContext(),
                                ApiBindActivity::class.java
                            )
                        )
                    }.show()
                } else {

                    // The last conversion time is read from storage keyed by the user id. Each
                    // exchange has its own key, coinbasepro uses the "sp_coinbase" key, and any
                    // unknown exchange falls back to the binance key.
                    val lastTime = when (exchange) {
                        "binance" -> SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                            .getLong("sp_binance_convert_time")
                        "huobi" -> SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                            .getLong("sp_huobi_convert_time")
                        "coinbasepro" -> SPUtils.getInstance(
                            UserInfo.getInstance().userBean?.id ?: ""
                        )
                            .getLong("sp_coinbase_convert_time")
                        "kraken" -> SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                            .getLong("sp_kraken_convert_time")
                        "indodax" -> SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                            .getLong("sp_indodax_convert_time")
                        else -> SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                            .getLong("sp_binance_convert_time")
                    }
                    // Converting is allowed once every 24 hours per exchange
                    if (System.currentTimeMillis() - lastTime > 24 * 3600 * 1000) {
                        // 24 * 3600 * 1000 = 86,400,000 ms. For example, a conversion 20 hours ago
                        // gives 72,000,000, which is not greater, so the toast is shown instead.
                        ConvertActivity.start(requireContext(), exchange)
                    } else {
                        showToast(
                            requireContext(),
                            getString(R.string.convert_time_tips)
                        )
                    }
                }
            } else {
                // Without a connected exchange, the user is sent to RequiredLoadingActivity rather
                // than to conversion.
                startActivity(
                    Intent(
                        requireContext(),
                        RequiredLoadingActivity::class.java
                    )
                )
            }
        }
    }

    /**
     * Reloads symbols on the current page, but only for the exchange now selected here.
     */
    fun refreshSymbols(exchange: String) {
        val am = (activity)?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        val topComponentName = am?.getRunningTasks(1)?.get(0)?.topActivity

        // Only refresh while the hosting activity is on top
        if (topComponentName != null) {
            // The top task's class name must contain the host activity's local class name. If it
            // does not, the refresh is skipped. When no top activity is found, the check is passed
            // through.
            if (topComponentName.className.contains(requireActivity().localClassName).not()) {
                return
            }
        }
        // Skipped while this fragment is hidden or when the given exchange differs from the
        // selected one. symbols(false) is called only on the page the pager is showing.
        if (isHidden.not() && this.exchange == exchange) {
            (mFragments[view?.findViewById<NoScrollViewPager>(R.id.vp_tran)?.currentItem
                ?: 0] as SymbolFragment).symbols(false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Only the selected exchange's page is resumed, and only while this fragment is shown.
        if (isHidden.not()) {
            val indexOf = exchangeList.indexOf(exchange)
            (mFragments[indexOf] as SymbolFragment).resume()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Every page is hidden first. When the fragment becomes visible again, only the selected
        // exchange's page is shown.
        for (fragment in mFragments) {
            (fragment as SymbolFragment).setVisible(false)
        }
        if (hidden.not()) {
            val indexOf = exchangeList.indexOf(exchange)
            (mFragments[indexOf] as SymbolFragment).setVisible(true)
        }
    }

    /**
     * Rebuilds the exchange list, the pages, the adapter and the popup. init calls it before
     * setting any listeners.
     */
    private fun refreshExchange() {
        exchangeList.clear()
        val exchanges = SystemCenter.getInstance().exchangeList
        // With no exchange data, the list holds just "binance".
        if (exchanges.isNullOrEmpty()) {
            exchangeList.add("binance")
        } else {
            for (exchange in exchanges) {
                // Only these five exchanges are kept, in the order the data lists them.
                if (exchange.exchange == "binance" || exchange.exchange == "huobi"
                    || exchange.exchange == "coinbasepro" || exchange.exchange == "indodax" || exchange.exchange == "kraken"
                ) {
                    exchangeList.add(exchange.exchange)
                }
            }
        }
        mFragments.clear()
        val exchangeNameList = ArrayList<String>()
        for (exchange in exchangeList) {
            // This uses the same five names as the filter above, so every exchangeList entry gets
            // one page and one display name at the same index.
            if (exchange in listOf("kraken", "coinbasepro", "binance", "huobi", "indodax")) {
                mFragments.add(SymbolFragment.newInstance(exchange))
                exchangeNameList.add(AppUtil.getExchangeStr(requireContext(), exchange))
            }
        }
        requireView().findViewById<NoScrollViewPager>(R.id.vp_tran).adapter =
            object : FragmentPagerAdapter(childFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    return mFragments[position]
                }

                override fun getCount(): Int {
                    return mFragments.size
                }
            }
        // The limit is set to size − 1, keeping every page alive. For example, 5 pages give a
        // limit of 4. With one page, the limit is left unchanged.
        if (mFragments.size > 1) {
            requireView().findViewById<NoScrollViewPager>(R.id.vp_tran).offscreenPageLimit =
                mFragments.size - 1
        }
        // The pager and the popup's checked item both start at the selected exchange's position.
        val indexOf = exchangeList.indexOf(exchange)
        requireView().findViewById<NoScrollViewPager>(R.id.vp_tran).currentItem = indexOf
        exchangePopupWindow =
            CheckPopupWindow(requireContext(), indexOf, exchangeNameList) { pos, value ->
                exchange = if (pos < exchangeList.size) exchangeList[pos] else "binance"
                requireView().findViewById<AppCompatTextView>(R.id.tv_exchange).text = value
                requireView().findViewById<NoScrollViewPager>(R.id.vp_tran).currentItem = pos
            }
    }
}
