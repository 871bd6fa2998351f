/*
 * Shows two lists of groups (those the current user manages and those they have joined), an empty
 * view when neither list has content, and a notice when the user's membership has expired. init
 * wires the adapters, then refreshExpireStatus and refresh fill the screen from the API. Hiding
 * the notice saves today's time in per-user preferences and posts a bus event, and this fragment's
 * own bus subscription hears it and rechecks the notice. Tapping the notice's link when membership
 * is invalid leads through a balance check to either activation or deposit.
 */
package com.elmevex.royalq.circle

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.JoinedCircleAdapter
import com.elmevex.royalq.circle.adapter.ManageCircleAdapter
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.member.ActivateActivity
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TimeUtil
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal

class CircleManageFragment : BaseFragment() {
    private var observable: Observable<RxBusBean>? = null

    /**
     * Registers on the shared bus. The subscription is released only through the unregister call
     * in onDestroy, so this must run once per fragment instance or the earlier observable would
     * stay registered.
     */
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe { rxBean: RxBusBean ->
            // 122: the expiry notice was closed
            if (rxBean.id == BusConstants.BUS_REFRESH_LEVEL) {
                refreshExpireStatus()
            }
        }
    }

    private var manageList: List<GroupBean>? = null
    private var joinedList: List<GroupBean>? = null
    private var manageAdapter: ManageCircleAdapter? = null
    private var joinedAdapter: JoinedCircleAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_circle_manage
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)

        // The bus subscription goes first so a close event posted during setup is not missed. The
        // adapters are created before refresh so the response callbacks have somewhere to push
        // their data.
        initObservable()

        manageAdapter = ManageCircleAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_manage).layoutManager =
            NoScrollLinearManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_manage).adapter = manageAdapter

        joinedAdapter = JoinedCircleAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_joined).layoutManager =
            NoScrollLinearManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_joined).adapter = joinedAdapter

        refreshExpireStatus()
        refresh()

        requireView().findViewById<AppCompatTextView>(R.id.tv_more).setOnClickListener {
            // The tap does nothing for a valid membership. Otherwise both branches pass isActivate
            // = true, so after the balance check the user goes straight to activation or deposit,
            // with no second confirmation dialog.
            if (!UserInfo.getInstance().userBean!!.isMembershipValid) {
                ExpiredDialog(requireContext()) {
                    // With no cached fee, the fee is fetched and cached before the balance check.
                    // Otherwise the cached value is reused and only the account is loaded.
                    if (SystemCenter.getInstance().activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee(true)
                    } else {
                        checkBalanceForActivate(true)
                    }
                }.show()
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.iv_expire_close)
            .setOnClickListener {
                view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility =
                    View.GONE
                // The close time is stored per user id and read back by refreshExpireStatus.
                // Posting the event makes this fragment, and any other subscriber, re-evaluate the
                // notice.
                SPUtils.getInstance(UserInfo.getInstance().userBean?.id ?: "")
                    .put("sp_expire_close_time", System.currentTimeMillis())
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
            }
    }

    override fun onDestroy() {
        if (observable != null) {
            RxBus.getInstance().unregister(RxBusBean::class.java, observable!!)
        }
        super.onDestroy()
    }

    /**
     * Runs the two list requests side by side. They can finish in either order, which is why each
     * callback ends by re-evaluating the empty view.
     */
    fun refresh() {
        mineGroupList()
        mineJoinedList()
    }

    /**
     * A close made today wins over the expiry state. For example, if the notice was closed at
     * 09:00 today it stays hidden until the date changes, but a close from yesterday falls through
     * to the expiry check. A stored 0 is treated as never closed.
     */
    private fun refreshExpireStatus() {
        val uid = UserInfo.getInstance().userBean?.id ?: ""
        val closeTime = SPUtils.getInstance(uid).getLong("sp_expire_close_time")
        if (closeTime != 0L && TimeUtil.isToday(closeTime)) {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility =
                View.GONE
            return
        }
        // A null user or a null flag counts as not expired, so the notice stays hidden.
        if (UserInfo.getInstance().userBean?.isMembershipExpired == true) {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility =
                View.VISIBLE
            view?.findViewById<AppCompatTextView>(R.id.tv_more)
                ?.let { it.text = getString(R.string.renew_now) + " >" }
        } else {
            view?.findViewById<LinearLayout>(R.id.layout_expire_notify)?.visibility =
                View.GONE
        }
    }

    private fun mineGroupList() {
        showLoadingDialog()
        HttpManager.getApiService().groupList(
            0, 100, null, false, false, null,
            UserInfo.getInstance().userBean?.id
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(
                bindToLifecycle()
            )
            .doFinally { this.dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<GroupBean?>() {
                override fun onSuccess(t: List<GroupBean?>?, count: Int) {
                    // Because of type erasure this cast succeeds for any non-null list, so a null
                    // response body is the only way it yields null. A null or empty list hides the
                    // managed section.
                    manageList = t as? List<GroupBean>
                    if (manageAdapter != null) {
                        manageAdapter!!.setData(manageList)
                    }
                    val manageGroup = view?.findViewById<LinearLayout>(R.id.ll_manage)
                    if (!manageList.isNullOrEmpty()) {
                        manageGroup?.visibility = View.VISIBLE
                    } else {
                        manageGroup?.visibility = View.GONE
                    }
                    refreshEmptyView()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // A failed request hides the section as if it were empty, so the empty view
                    // can still appear.
                    view?.findViewById<LinearLayout>(R.id.ll_manage)
                        ?.let { it.visibility = View.GONE }
                    refreshEmptyView()
                }
            })
    }

    private fun mineJoinedList() {
        showLoadingDialog()
        // Unlike the managed query, this call passes no user id and uses different flag arguments.
        // Its results fill only the joined section.
        HttpManager.getApiService()
            .groupList(0, 100, "1", false, true, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(
                bindToLifecycle()
            )
            .doFinally { this.dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<GroupBean?>() {
                override fun onSuccess(t: List<GroupBean?>?, count: Int) {
                    joinedList = t as? List<GroupBean>
                    if (joinedAdapter != null) {
                        joinedAdapter!!.setData(joinedList)
                    }
                    val joinedGroup = view?.findViewById<LinearLayout>(R.id.ll_joined)
                    if (!joinedList.isNullOrEmpty()) {
                        joinedGroup?.visibility = View.VISIBLE
                    } else {
                        joinedGroup?.visibility = View.GONE
                    }
                    refreshEmptyView()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    view?.findViewById<LinearLayout>(R.id.ll_joined)
                        ?.let { it.visibility = View.GONE }
                    refreshEmptyView()
                }
            })
    }

    /**
     * Despite their names, both flags are true when a section is GONE. The empty view appears only
     * when both sections are hidden. For example, if the managed request returns 2 groups and the
     * joined request fails, the empty view is hidden. A section whose response has not arrived yet
     * keeps whatever visibility it had before.
     */
    private fun refreshEmptyView() {
        val manageVisible =
            view?.findViewById<LinearLayout>(R.id.ll_manage)?.visibility == View.GONE
        val joinedVisible =
            view?.findViewById<LinearLayout>(R.id.ll_joined)?.visibility == View.GONE
        if (manageVisible && joinedVisible) {
            view?.findViewById<EmptyView>(R.id.empty_view)?.let { it.visibility = View.VISIBLE }
        } else {
            view?.findViewById<EmptyView>(R.id.empty_view)?.let { it.visibility = View.GONE }
        }
    }

    private fun checkBalanceForActivateWithFee(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        // The config value is read as a string. A null or empty value is cached as "120" so the
        // comparison below always has a fee. The account request is chained only after the fee is
        // stored.
        apiService.sysConfig("activate_cost")
            .flatMap { json ->
                val feeStr = json.get("data").asString
                SystemCenter.getInstance().activeFee = if (feeStr.isNullOrEmpty()) "120" else feeStr
                apiService.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { this.dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance: String? = "0"
                    // The balance starts as "0", so a user with no USDT account counts as having
                    // zero. If several USDT entries exist, the last one wins.
                    t?.forEach { bean ->
                        if (bean.asset == "USDT") {
                            balance = bean.balance
                        }
                    }
                    val activeFee = SystemCenter.getInstance().activeFee
                    val feeStr = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    // BigDecimal comparison ignores scale. For example, a balance of "120.00"
                    // against a fee of "120" is sufficient, and "119.99" is not.
                    val sufficient = BigDecimal(balance) >= BigDecimal(feeStr)
                    showActivateRequiredDialog(isActivate, sufficient, activateToIntent)
                }
            })
    }

    /**
     * Same balance check as checkBalanceForActivateWithFee, but it trusts the fee already cached
     * in SystemCenter, with the same "120" fallback if that value is empty.
     */
    private fun checkBalanceForActivate(isActivate: Boolean, activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { this.dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AccountBean>?>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance: String? = "0"
                    t?.forEach { bean ->
                        if (bean.asset == "USDT") {
                            balance = bean.balance
                        }
                    }
                    val activeFee = SystemCenter.getInstance().activeFee
                    val feeStr = if (activeFee.isNullOrEmpty()) "120" else activeFee
                    val sufficient = BigDecimal(balance) >= BigDecimal(feeStr)
                    showActivateRequiredDialog(isActivate, sufficient, activateToIntent)
                }
            })
    }

    /**
     * When isActivate is true, the user is sent directly to ActivateActivity if the balance is
     * sufficient, or to DepositActivity otherwise. When it is false, a dialog asks first, and the
     * same screen opens only from its confirm action. activateToIntent is passed through unchanged
     * to whichever screen opens.
     */
    private fun showActivateRequiredDialog(isActivate: Boolean, balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        if (isActivate) {
            if (balanceSufficient) {
                ActivateActivity.start(requireContext(), activateToIntent)
            } else {
                // The deposit screen receives the "VERIFY_ACTIVATE" string along with the
                // forwarded intent, in both the direct path and the dialog path below.
                DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
            }
        } else {
            if (balanceSufficient) {
                NewAlertDialog(
                    requireContext(), getString(R.string.action_required),
                    getString(R.string.sufficient_balance_active),
                    getString(R.string.later),
                    getString(R.string.go_activate)
                ) {
                    ActivateActivity.start(requireContext(), activateToIntent)
                }.show()
            } else {
                NewAlertDialog(
                    requireContext(), getString(R.string.action_required),
                    getString(R.string.insufficient_balance_deposit),
                    getString(R.string.later),
                    getString(R.string.go_deposit)
                ) {
                    DepositActivity.start(requireContext(), "VERIFY_ACTIVATE", activateToIntent)
                }.show()
            }
        }
    }
}
