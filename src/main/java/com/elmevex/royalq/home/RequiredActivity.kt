/*
 * Runs a three-step setup flow (deposit, membership activation, exchange API binding) inside a
 * ViewPager2 that the user cannot swipe. The starting page comes from the balance compared with
 * the activation fee and from the membership flag. A nav bar of step icons and connector lines
 * mirrors the balance, `activate` and `connect` state. The public refresh methods and `nextStep`
 * are the entry points for changing that state from outside this class. An RxBus level-update
 * event re-fetches activation info and the account balance.
 */
package com.elmevex.royalq.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_action_required.*
import java.math.BigDecimal

class RequiredActivity : BaseActivity() {

    /**
     * Kept so that onDestroy can unregister the same observable from RxBus.
     */
    private var observable: Observable<RxBusBean>? = null

    // 余额
    private var balance: String? = null

    // 完成后跳转的 Intent
    private var completeIntent: Intent? = null

    // 充值页
    private var depositFragment: DepositFragment? = null
    // 激活页
    private var activateFragment: ActivateFragment? = null
    // 导入API页
    private var apiBindFragment: ApiBindFragment? = null

    // 是否激活会员
    private var activate = false
    // 是否连接交易所
    private var connect = false

    /**
     * Only BUS_UPDATE_LEVEL events are handled, and each one starts both network refreshes.
     * Neither callback moves the pager by itself.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable?.subscribe {
            if (it.id == BusConstants.BUS_UPDATE_LEVEL) {
                getActivate()
                account()
            }
        }
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy so that no further bus events reach a destroyed
        // activity.
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
        super.onDestroy()
    }

    /**
     * The extras and flags must be read before refreshNavBar and initViewPager, because both read
     * balance and activate, and the fragments are built from balance and completeIntent.
     */
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        completeIntent = intent?.getParcelableExtra(EXTRA_CLS)
        balance = intent?.getStringExtra(EXTRA_BALANCE)
        initObservable()

        // A missing user bean counts as not activated.
        activate = UserInfo.instance.userBean?.isMembershipValid ?: false
        connect = UserInfo.instance.isExchangeConnect()

        refreshNavBar()
        initViewPager()
        initClick()
    }

    private fun initClick() {
        // If MainActivity is not in ActivityCollector, it is started first so that closing still
        // leaves the main screen behind.
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            if (ActivityCollector.getActivity(MainActivity::class.java) == null) {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        }
        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            // On the first page the back arrow does nothing. Otherwise it steps back one page
            // without animation.
            if (viewpager.currentItem > 0) {
                viewpager.setCurrentItem(viewpager.currentItem - 1, false)
            }
        }
    }

    private fun initViewPager() {
        // Each fragment is created once and handed out by createFragment, so this class keeps live
        // references for refreshBalance and refreshActivate calls.
        depositFragment = DepositFragment.newInstance(balance)
        activateFragment = ActivateFragment()
        apiBindFragment = ApiBindFragment.newInstance(completeIntent)
        viewpager.isUserInputEnabled = false
        viewpager.adapter = object : FragmentStateAdapter(supportFragmentManager, lifecycle) {
            // Positions are 0 for deposit, 1 for activate and 2 for API binding. Any other
            // position falls back to deposit.
            override fun getItemCount(): Int = 3
            override fun createFragment(position: Int): Fragment {
                return when (position) {
                    1 -> activateFragment!!
                    2 -> apiBindFragment!!
                    else -> depositFragment!!
                }
            }
        }
        // Every page change redraws the nav bar and shows the back arrow only after the first
        // page.
        viewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                refreshNavBar()
                if (position > 0) iv_return.visibility = View.VISIBLE
                else iv_return.visibility = View.INVISIBLE
            }
        })
        // A limit of 2 keeps all three pages alive from any selected page.
        viewpager.offscreenPageLimit = 2
        setCurrentItem()
    }

    /**
     * With fee "120": activated goes to page 2, balance "100" goes to page 0, and balance "150"
     * goes to page 1. A null balance counts as "0", and an empty or null activeFee counts as
     * "120". Both strings must parse as BigDecimal.
     */
    private fun setCurrentItem() {
        val fee = if (SystemCenter.instance.activeFee.isNullOrEmpty()) "120" else SystemCenter.instance.activeFee
        val number = balance ?: "0"
        val index = if (activate) 2 else {
            if (BigDecimal(number) < BigDecimal(fee)) 0 else 1
        }
        viewpager.setCurrentItem(index, false)
    }

    private fun refreshNavBar() {
        val fee = if (SystemCenter.instance.activeFee.isNullOrEmpty()) "120" else SystemCenter.instance.activeFee
        val number = balance ?: "0"
        // The wallet step counts as done once the user is activated, even if the balance is below
        // the fee.
        iv_required_wallet.isSelected = activate || BigDecimal(number) >= BigDecimal(fee)
        iv_required_activate.isSelected = activate
        iv_required_api.isSelected = connect
        // Each connector line turns blue when the step before it is done and grey otherwise.
        if (iv_required_activate.isSelected) view_step_line2.setBackgroundColor(ContextCompat.getColor(this, R.color.color_0068D8))
        else view_step_line2.setBackgroundColor(ContextCompat.getColor(this, R.color.color_B6B6B6))
        if (iv_required_wallet.isSelected) view_step_line1.setBackgroundColor(ContextCompat.getColor(this, R.color.color_0068D8))
        else view_step_line1.setBackgroundColor(ContextCompat.getColor(this, R.color.color_B6B6B6))
    }

    // 刷新激活信息
    private fun getActivate() {
        showLoadingDialog()
        HttpManager.apiService.getActivate().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<ActivateBean?>() {
                override fun onSuccess(t: ActivateBean?) {
                    // Null response fields get defaults. If there is no user bean, nothing is
                    // copied, but activate is still recomputed below.
                    UserInfo.instance.userBean?.let {
                        it.userLevel = t?.level ?: 0
                        it.expireAt = t?.expireAt ?: 0L
                        it.autoRenew = t?.autoRenew ?: false
                        it.missReward = t?.missReward ?: 0.0
                        it.instructor = t?.instructor ?: ""
                        it.studentTime = t?.studentTime
                        it.canJoinCount = t?.canJoinCount
                        UserInfo.instance.updateUserInfo()
                    }
                    activate = UserInfo.instance.userBean?.isMembershipValid ?: false
                    activateFragment?.refreshActivate()
                    // This event id differs from the BUS_UPDATE_LEVEL id handled here, so posting
                    // it does not call getActivate again.
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                }
            })
    }

    private fun account() {
        showLoadingDialog()
        HttpManager.apiService.account(UserInfo.instance.userBean?.id)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    // If several USDT entries exist, the last one wins. With none, balance keeps
                    // its previous value.
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    depositFragment?.refreshBalance(balance ?: "0")
                }
            }
            )
    }

    /**
     * Re-evaluating the step can jump the pager, for example from deposit to activate once the
     * balance reaches the fee.
     */
    fun refreshBalance(balance: String) {
        this.balance = balance
        refreshCurrentStep()
    }

    fun refreshActivate(activate: Boolean) {
        this.activate = activate
        refreshCurrentStep()
    }

    /**
     * Only the nav bar is redrawn, because connect does not affect which page setCurrentItem
     * picks.
     */
    fun refreshConnect(connect: Boolean) {
        this.connect = connect
        refreshNavBar()
    }

    fun refreshCurrentStep() {
        refreshNavBar()
        setCurrentItem()
    }

    fun nextStep() {
        // Capped at page 2, the last index.
        if (viewpager.currentItem < 2) {
            viewpager.setCurrentItem(viewpager.currentItem + 1,false)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_action_required

    companion object {
        private const val EXTRA_BALANCE = "EXTRA_BALANCE"
        private const val EXTRA_CLS = "EXTRA_CLS"

        /**
         * Both extras are optional. cls is passed to ApiBindFragment, and a null balance is
         * treated as "0".
         */
        fun start(context: Context, cls: Intent? = null, balance: String? = null) {
            val intent = Intent(context, RequiredActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            intent.putExtra(EXTRA_BALANCE, balance)
            context.startActivity(intent)
        }
    }
}
