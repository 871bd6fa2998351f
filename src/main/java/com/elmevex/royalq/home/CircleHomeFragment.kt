/*
 * Hosts a three-tab pager of circle pages and guards circle creation behind a membership and USDT
 * balance check. `init` builds the pages, pager, tabs and a drop-down menu. The menu's create
 * option picks a path from the membership state, then fetches the balance, and also the activation
 * fee if none is cached. `showActivateRequiredDialog` then routes to activation or deposit. The
 * fee is shared through `SystemCenter`, which one request fills and both balance checks read back.
 */
package com.elmevex.royalq.home

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.CircleCreateActivity
import com.elmevex.royalq.circle.CircleDynamicsFragment
import com.elmevex.royalq.circle.CircleFragment
import com.elmevex.royalq.circle.CircleManageFragment
import com.elmevex.royalq.circle.CircleRankActivity
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.CircleHomePop
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.scan.QrScanActivity
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

class CircleHomeFragment : BaseFragment() {
    /**
     * List order fixes tab positions (0 circle, 1 dynamics, 2 manage), and the position checks in
     * `onPageSelected` and `onResume` rely on that order.
     */
    private var mFragments: ArrayList<Fragment>? = null
    private var mCircleFragment: CircleFragment? = null
    private var mDynamicsFragment: CircleDynamicsFragment? = null
    private var mManageFragment: CircleManageFragment? = null

    /**
     * Created in `init`, so it is null before then; the click handler reaches it through a safe
     * call.
     */
    private var circleHomePop: CircleHomePop? = null

    override fun getLayoutId() = R.layout.fragment_circle_home

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        mFragments = arrayListOf()
        // Reuse the pages the pager restored after recreation, so the held fields match them.
        val restored = childFragmentManager.fragments
        // On first creation no page is restored, so each lookup falls back to a new instance; when
        // several of one type exist, the first is taken.
        mCircleFragment = restored.filterIsInstance<CircleFragment>().firstOrNull() ?: CircleFragment()
        mDynamicsFragment = restored.filterIsInstance<CircleDynamicsFragment>().firstOrNull() ?: CircleDynamicsFragment()
        mManageFragment = restored.filterIsInstance<CircleManageFragment>().firstOrNull() ?: CircleManageFragment()
        mFragments!!.add(mCircleFragment!!)
        mFragments!!.add(mDynamicsFragment!!)
        mFragments!!.add(mManageFragment!!)

        val titles = listOf(getString(R.string.circle), getString(R.string.dynamics), getString(R.string.manage))
        val viewPager2 = requireView().findViewById<ViewPager2>(R.id.vp_circle)
        // `createFragment` hands back the held instance rather than building one, so the pager
        // shows exactly the objects the three fields point at.
        viewPager2.adapter = object : FragmentStateAdapter(childFragmentManager, lifecycle) {
            override fun getItemCount(): Int {
                return mFragments!!.size
            }

            override fun createFragment(position: Int): Fragment {
                return mFragments!![position]
            }
        }
        // With three pages this is 2, which keeps both off-screen pages alive instead of letting
        // the pager drop them.
        viewPager2.offscreenPageLimit = mFragments!!.size - 1
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tab_layout_circle)
        // Tab titles are looked up by the same position as `mFragments`, so both lists must keep
        // the same order.
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = titles[position]
        }.attach()
        viewPager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Refresh manage page when switched
                if (position == 2) mManageFragment?.refresh()
            }
        })


        // Rank list
        requireView().findViewById<ImageView>(R.id.iv_rank).setOnClickListener {
            // Repeated quick taps are dropped so only one rank screen opens.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(requireContext(), CircleRankActivity::class.java))
        }

        circleHomePop = CircleHomePop(requireContext()) { type ->
            when (type) {
                0 -> { // Scan QR
                    // The scanner opens only if the permissions are granted; on refusal nothing
                    // happens.
                    PermissionUtil.requestPermission(this, { isGranted, _, _ ->
                        if (isGranted) {
                            startActivity(Intent(requireContext(), QrScanActivity::class.java))
                        }
                    }, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                1 -> { // Create circle (check membership/balance first)
                    val userBean = UserInfo.getInstance().userBean
                    // Expiry is checked before validity. The expired path passes `isActivate`
                    // true, so after `ExpiredDialog` it goes straight to activation or deposit.
                    // The not-valid path passes false, so the user sees a confirmation dialog
                    // first. A null user skips both checks and opens creation directly.
                    if (userBean != null && userBean!!.isMembershipExpired()) {
                        ExpiredDialog(requireContext()) {
                            // Expired: check balance then go to active with create circle intent
                            val createIntent = Intent(requireContext(), CircleCreateActivity::class.java)
                            // With no cached fee, the fee is fetched along with the balance;
                            // otherwise only the balance is requested and the cached fee is used.
                            val activeFee = SystemCenter.getInstance().getActiveFee()
                            if (activeFee.isNullOrEmpty()) {
                                checkBalanceForActivateWithFee(true, createIntent)
                            } else {
                                checkBalanceForActivate(true, createIntent)
                            }
                        }.show()
                    } else if (userBean != null && !userBean!!.isMembershipValid()) {
                        // Membership not valid: check balance then go to active with create circle intent
                        val createIntent = Intent(requireContext(), CircleCreateActivity::class.java)
                        val activeFee = SystemCenter.getInstance().getActiveFee()
                        if (activeFee.isNullOrEmpty()) {
                            checkBalanceForActivateWithFee(false, createIntent)
                        } else {
                            checkBalanceForActivate(false, createIntent)
                        }
                    } else {
                        // Active, go to create circle directly
                        startActivity(Intent(requireContext(), CircleCreateActivity::class.java))
                    }
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_add_circle).setOnClickListener { view ->
            circleHomePop?.showAsDropDown(view, 0, 0, 0)
        }
    }

    /**
     * Refreshes only the page behind the selected tab. A null position, when the view is gone,
     * falls to the else branch like position 0 and refreshes the circle page.
     */
    override fun onResume() {
        super.onResume()
        // Skipped while this fragment is hidden by a fragment transaction, so hidden tabs do no
        // network refresh.
        if (!isHidden) {
            val position = view?.findViewById<TabLayout>(R.id.tab_layout_circle)?.selectedTabPosition
            when (position) {
                2 -> mManageFragment?.refresh()
                1 -> mDynamicsFragment?.refresh()
                else -> mCircleFragment?.refresh()
            }
        }
    }

    /**
     * Fetch the activation fee (cached in SystemCenter, "120" if empty), then the account balances,
     * and compare the USDT balance with the fee.
     * If insufficient, show "Insufficient balance" dialog -> DepositActivity.
     * If sufficient, show "Sufficient balance" dialog -> ActivateActivity.
     */
    fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        // The account request is chained with `flatMap`, so it starts only after the fee has been
        // cached. Both calls run on the io scheduler, and the result arrives on the main thread.
        // `doFinally` closes the loading dialog whether the chain succeeds, fails or is disposed
        // with the lifecycle.
        showLoadingDialog()
        HttpManager.getApiService().sysConfig("activate_cost")
            .flatMap { json ->
                val feeStr = json["data"].asString
                // Cache the fee
                SystemCenter.getInstance().setActiveFee(if (feeStr.isNullOrEmpty()) "120" else feeStr)
                // A null user gives a null id here, and the request is still sent.
                HttpManager.getApiService().account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(response: List<AccountBean>?) {
                    // Stays "0" when no USDT entry is present. If several USDT entries exist, the
                    // last one wins.
                    var usdtBalance = "0"
                    response?.forEach {
                        if (it.asset == "USDT") usdtBalance = it.balance
                    }
                    // Reads back the value cached in the `flatMap`. The "120" fallback repeats the
                    // one used there.
                    val feeStr = SystemCenter.getInstance().getActiveFee()
                    val fee = if (feeStr.isNullOrEmpty()) "120" else feeStr
                    // `>=` on `BigDecimal` uses `compareTo`, so scale is ignored. For example,
                    // balance "150.00" and fee "120" gives 150 ≥ 120, which is true, so activation
                    // is offered. Balance "0" gives false, so deposit is offered. A balance string
                    // that is not numeric makes the constructor throw.
                    val hasEnough = BigDecimal(usdtBalance) >= BigDecimal(fee)
                    showActivateRequiredDialog(isActivate, hasEnough, activateToIntent)
                }
            })
    }

    /**
     * Same comparison as `checkBalanceForActivateWithFee`, but only the account is requested; it
     * relies on a fee already held in `SystemCenter`, with "120" as the fallback.
     */
    fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.getApiService().account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(response: List<AccountBean>?) {
                    var usdtBalance = "0"
                    response?.forEach {
                        if (it.asset == "USDT") usdtBalance = it.balance
                    }
                    val feeStr = SystemCenter.getInstance().getActiveFee()
                    val fee = if (feeStr.isNullOrEmpty()) "120" else feeStr
                    val hasEnough = BigDecimal(usdtBalance) >= BigDecimal(fee)
                    showActivateRequiredDialog(isActivate, hasEnough, activateToIntent)
                }
            })
    }

    /**
     * With `isActivate` true, the user is sent straight to the target screen. With false, a
     * two-button dialog asks first, and only the positive button acts. In every case
     * `activateToIntent` is passed along, here the circle-creation intent.
     */
    private fun showActivateRequiredDialog(isActivate: Boolean, balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        if (isActivate) {
            // Go directly without a confirmation dialog
            if (balanceSufficient) {
                ActivateActivity.start(requireContext(), activateToIntent)
            } else {
                // The deposit screen receives the "VERIFY_ACTIVATE" tag together with the
                // follow-up intent.
                DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
            }
        } else {
            // Show confirmation dialog first
            if (balanceSufficient) {
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    getString(R.string.sufficient_balance_active),
                    getString(R.string.later),
                    getString(R.string.go_activate)
                ) {
                    ActivateActivity.start(requireContext(), activateToIntent)
                }.show()
            } else {
                NewAlertDialog(
                    requireContext(),
                    getString(R.string.action_required),
                    getString(R.string.insufficient_balance_deposit),
                    getString(R.string.later),
                    getString(R.string.go_deposit)
                ) {
                    // Same call as the direct path, reached only after the user confirms.
                    DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
                }.show()
            }
        }
    }
}
