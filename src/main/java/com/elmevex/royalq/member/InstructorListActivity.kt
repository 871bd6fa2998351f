/*
 * Shows a paged, searchable list of instructors and lets a member pick one as their own
 * instructor. init wires the list, the search box and the language filter to instructorList, which
 * keeps offset/limit paging in step with the list widget. Tapping "add" on a row first checks
 * membership. An expired or inactive membership is sent through a balance check that picks either
 * an activate or a deposit prompt. Otherwise the member gets a join request, a removal notice or a
 * limit dialog. The current instructor lives in the cached UserInfo user bean, and the adapter's
 * highlight is refreshed from it through RxBus events and direct calls.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.recyclerview.widget.LinearLayoutManager

import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.coin.DepositActivity
import com.elmevex.royalq.dialog.ConfirmDialog
import com.elmevex.royalq.dialog.ExpiredDialog
import com.elmevex.royalq.dialog.InstructorDialog
import com.elmevex.royalq.dialog.NewAlertDialog
import com.elmevex.royalq.member.adpater.InstructorAdapter
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.InstructorBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.KeyboardUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_instructor_list.*

import java.math.BigDecimal

class InstructorListActivity : BaseSwipeActivity() {

    /**
     * Row offset of the next page to request: reset to 0 on refresh, search or language change and
     * raised by limit on load-more, so after two load-mores it is 40.
     */
    private var offset = 0
    private var limit = 20
    /**
     * Rows gathered across all loaded pages; created on the first successful load and cleared
     * whenever page zero comes back.
     */
    private var mList: ArrayList<InstructorBean>? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var adapter: InstructorAdapter? = null
    /**
     * Kept so onDestroy can unregister the same stream that initObservable registered.
     */
    private var observable: Observable<RxBusBean>? = null

    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)?.apply {
            subscribe {
                // Add and remove events are handled alike: the highlight is re-read from the
                // cached user bean, so the cache must be updated before such an event is posted.
                if (it.id == BusConstants.BUS_INSTRUCTOR_ADD || it.id == BusConstants.BUS_INSTRUCTOR_REMOVE) {
                    adapter?.setMineInstructor(UserInfo.getInstance().userBean?.instructor)
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_instructor_list
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        initObservable()
        // Starting language filter for the list; the filter button can replace it later.
        lang = UserInfo.getInstance().userLanguage
        recycler_view.setLayoutManager(LinearLayoutManager(this))
        adapter = InstructorAdapter(this)
        adapter?.setOnItemClickListener(object : InstructorAdapter.OnItemClickListener {
            override fun onItemClick(item: InstructorBean) {
                InstructorHomeActivity.start(this@InstructorListActivity, item.userId)
            }

            override fun onInstructorAddClick(item: InstructorBean) {
                // Expiry is checked before validity; `== true` means a missing user bean or flag
                // skips this branch.
                if (UserInfo.getInstance().userBean?.isMembershipExpired == true) {
                    ExpiredDialog(this@InstructorListActivity) {
                        var activeFee = SystemCenter.getInstance().activeFee
                        if (activeFee.isNullOrEmpty()) // 未缓存激活费用则先查询
                            checkBalanceForActivateWithFee()
                        else // 使用缓存的激活费用
                            checkBalanceForActivate()
                    }.show()
                    return
                }
                // `!= true` also sends a missing user bean or a null flag down the activation
                // path.
                if (UserInfo.getInstance().userBean?.isMembershipValid != true) {
                    var activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) // 未缓存激活费用则先查询
                        checkBalanceForActivateWithFee()
                    else // 使用缓存的激活费用
                        checkBalanceForActivate()
                    return
                }
                // Falls back to 3 when there is no user bean or no count.
                val remainingCount = UserInfo.getInstance().userBean?.canJoinCount ?: 3
                val mineInstructor =
                    UserInfo.getInstance().userBean?.instructor
                // A member who already has an instructor only gets a notice; this dialog is given
                // no confirm action.
                if (!mineInstructor.isNullOrEmpty()) {
                    ConfirmDialog(
                        this@InstructorListActivity,
                        getString(R.string.remove_instructor_desc),
                        getString(R.string.remind),
                        true,
                        getString(R.string.confirm)
                    ).show()
                } else if (remainingCount > 0) {
                    ConfirmDialog(
                        this@InstructorListActivity,
                        getString(R.string.add_instructor_desc),
                        getString(R.string.add_instructor_title),
                        true,
                        getString(R.string.confirm),
                        getString(R.string.later)
                    ) {
                        // Runs only from the confirm button; "later" just closes the dialog.
                        studentJoinApply(item.userId)
                    }.show()
                } else {
                    // Reached only when remainingCount is 0 or below, so 0 gives 3 and -1 gives 4;
                    // the `> 3` case cannot occur here.
                    val remainingDays =
                        if (remainingCount > 3) 0 else 3 - remainingCount
                    InstructorDialog(
                        this@InstructorListActivity,
                        remainingDays,
                        getString(R.string.change_instructor_remind).format(3, remainingCount),
                        getString(R.string.cannot_add_instructor),
                        true
                    ).show()
                }

            }

        })
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.setAdapter(mLRecyclerViewAdapter)

        // Pull-to-refresh reloads from the first page without the blocking loading dialog.
        recycler_view.setOnRefreshListener {
            offset = 0
            instructorList(false)
        }
        recycler_view.setOnLoadMoreListener {
            offset += limit
            instructorList(false)
        }
        // Only this first load shows the loading dialog; later reloads rely on the list's own
        // indicators.
        instructorList(true)
        edt_search?.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                // Pressing the keyboard search key hides the keyboard and reloads page zero with
                // the typed text.
                EditorInfo.IME_ACTION_SEARCH -> {
                    KeyboardUtils.hideSoftInput(v)
                    offset = 0
                    instructorList(false)
                    true
                }
                else -> false
            }
        }
        edt_search?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing the box reloads page zero, which brings back the language-filtered
                // list; typing alone never starts a search.
                if (s?.toString().isNullOrEmpty()) {
                    offset = 0
                    instructorList(false)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        tv_lang_filter?.text = AppUtil.getLanguageStr(this, lang)
        tv_lang_filter?.setOnClickListener {
            // Ignores taps that come too soon after the last one.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            LanguageActivity.start(this, lang, REQUEST_CODE_LANG)
        }
        val bean = UserInfo.getInstance().userBean
        // Asks the server only when no instructor is cached; an empty string stored by
        // getMineInstructor counts as cached.
        if (bean?.instructor == null) {
            getMineInstructor()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the RxBus subscription would outlive the activity and keep calling into
        // its adapter.
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
    }

    private fun instructorList(showLoading: Boolean) {
        if (showLoading) {
            showLoadingDialog()
        }
        val value = edt_search?.text?.toString()
        // A non-empty search sends a null language, so typed searches are not limited to the
        // chosen language.
        val lang = if (value.isNullOrEmpty()) {
            this.lang
        } else {
            null
        }
        HttpManager.getApiService()?.instructorList(offset, limit, lang, value)?.subscribeOn(
            Schedulers.io()
        )?.observeOn(AndroidSchedulers.mainThread())?.compose(this.bindToLifecycle())
            ?.doFinally {
                // doFinally runs on both success and error, so the dialog is dismissed even when
                // it was never shown.
                dismissLoadingDialog()
            }
            ?.subscribe(object :
                ResponseListObserver3<InstructorBean>() {
                override fun onSuccess(t: List<InstructorBean>?, total: Int) {
                    if (mList == null) {
                        mList = arrayListOf()
                    }
                    // Offset 0 means a fresh first page, so old rows are dropped and the "no more"
                    // footer is reset.
                    if (offset == 0) {
                        mList?.clear()
                        recycler_view?.setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList?.addAll(t)
                    }
                    adapter?.setData(mList)
                    // A page shorter than limit ends paging, so with limit 20 a page of 7 rows
                    // sets "no more"; a null page counts as 0 rows.
                    if ((t?.size ?: 0) < limit) {
                        recycler_view?.setNoMore(true)
                    }
                    // Passes the offset and the server total so the list widget can finish its
                    // refresh or load-more state.
                    recycler_view?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty view is judged on all gathered rows, not just this page, and the
                    // footer is hidden with it.
                    if (mList.isNullOrEmpty()) {
                        empty_view?.visibility = View.VISIBLE
                        recycler_view?.setFooterVisibility(View.GONE)
                    } else {
                        empty_view?.visibility = View.GONE
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // A failed load-more steps the offset back so the same page is asked for again.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    // Ends the pull or load-more spinner after a failure.
                    recycler_view?.refreshComplete(0)
                }
            })
    }

    /**
     * Posts a join request for the given instructor id; on success it updates the cached user, the
     * bus and the adapter.
     */
    fun studentJoinApply(userId: String) {
        showLoadingDialog()
        val obj = JsonObject().apply {
            addProperty("instructor", userId)
        }
        HttpManager.getApiService()?.studentJoinApply(obj)?.subscribeOn(
            Schedulers.io()
        )?.observeOn(AndroidSchedulers.mainThread())?.compose(this.bindToLifecycle())
            ?.doFinally {
                dismissLoadingDialog()
            }
            ?.subscribe(object :
                DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@InstructorListActivity,
                        getString(R.string.add_instructor_success)
                    )
                    UserInfo.getInstance().userBean?.let {
                        // The cache is written before the event below is posted, so every
                        // subscriber, this activity's included, reads the new instructor.
                        it.instructor = userId
                        UserInfo.getInstance().updateUserInfo()
                    }
                    // This activity's own subscriber also gets this event and sets the same
                    // highlight again, along with any other screen listening for it.
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INSTRUCTOR_ADD))
                    adapter?.setMineInstructor(userId)
                }


            })
    }

    private fun getMineInstructor() {
        HttpManager.getApiService()?.getActivate()?.subscribeOn(
            Schedulers.io()
        )?.observeOn(AndroidSchedulers.mainThread())?.compose(this.bindToLifecycle())?.subscribe(object :
            ResponseObserver<ActivateBean>() {
            // Copies the server's instructor, student time and join count into the cached user
            // bean and saves it, then highlights the instructor in the list.
            override fun onSuccess(t: ActivateBean?) {
                val userBean = UserInfo.getInstance().userBean
                if (userBean != null) {
                    // Stores "" when the server sends none, so init will not fetch again while
                    // this bean is cached.
                    userBean.instructor = t?.instructor ?: ""
                    userBean.studentTime = t?.studentTime
                    userBean.canJoinCount = t?.canJoinCount
                    UserInfo.getInstance().updateUserInfo()
                }
                adapter?.setMineInstructor(t?.instructor)

            }


        })
    }





    /**
     * Fetches the activation cost setting, caches it and then chains into the account query with
     * flatMap, so onSuccess below reads a fee that was just stored.
     */
    private fun checkBalanceForActivateWithFee(activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.getApiService()
        apiService.sysConfig("activate_cost")
            .flatMap {
                val value = it.get("data").asString
                // An empty setting caches "120" instead, so the comparison below always has a
                // number to parse.
                SystemCenter.getInstance().activeFee = if (value.isNullOrEmpty()) "120" else value
                apiService.account(UserInfo.getInstance().userBean?.id)
            }?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.compose(bindToLifecycle())
            ?.doFinally({
                dismissLoadingDialog()
            })?.subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    // Keeps the balance of the last "USDT" entry; with no such entry the balance
                    // stays "0".
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    var activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) {
                        activeFee = "120"
                    } else {
                        activeFee = SystemCenter.getInstance().activeFee
                    }
                    // compareTo is greater than -1 exactly when balance is at least the fee: "150"
                    // against "120" gives 1 and "120" against "120" gives 0, both sufficient,
                    // while "100" gives -1.
                    showActivateRequiredDialog(
                        BigDecimal(balance).compareTo(BigDecimal(activeFee)) > -1,
                        activateToIntent
                    )
                }
            })
    }

    /**
     * Same balance check as checkBalanceForActivateWithFee, but it trusts the fee already in
     * SystemCenter and skips the settings request.
     */
    private fun checkBalanceForActivate(activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.getApiService()?.account(UserInfo.getInstance().userBean?.id)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.compose(bindToLifecycle())
            ?.doFinally({
                dismissLoadingDialog()
            })?.subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(t: List<AccountBean>?) {
                    var balance = "0"
                    t?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    var activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) {
                        activeFee = "120"
                    } else {
                        activeFee = SystemCenter.getInstance().activeFee
                    }
                    showActivateRequiredDialog(
                        BigDecimal(balance).compareTo(BigDecimal(activeFee)) > -1,
                        activateToIntent
                    )
                }
            })
    }

    /**
     * Offers activation when the balance covers the fee and a deposit otherwise; both callers here
     * pass no intent, so activateToIntent is null.
     */
    private fun showActivateRequiredDialog(balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        if (balanceSufficient) {
            NewAlertDialog(
                this,
                getString(R.string.action_required),
                getString(R.string.sufficient_balance_active),
                getString(R.string.later),
                getString(R.string.go_activate)
            ) {
                ActivateActivity.start(this, activateToIntent)
            }.show()
        } else {
            NewAlertDialog(
                this,
                getString(R.string.action_required),
                getString(R.string.insufficient_balance_deposit),
                getString(R.string.later),
                getString(R.string.go_deposit)
            ) {
                // The deposit screen gets a fixed tag and the follow-up intent, which it can use
                // after the deposit.
                DepositActivity.start(this, "VERIFY_ACTIVATE", activateToIntent)
            }.show()
        }
    }

    /**
     * Current language filter; it is sent with list requests only while the search box is empty.
     */
    private var lang: String? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that were cancelled or that carry no data are ignored.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_CODE_LANG -> {
                    val newLang = data.getStringExtra("extra_lang")
                    // The list reloads only when the chosen language really changed, which avoids
                    // a request when the same one is picked again.
                    if (lang != newLang) {
                        lang = newLang
                        tv_lang_filter?.text = AppUtil.getLanguageStr(this, lang)
                        offset = 0
                        instructorList(false)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Identifies the language picker's result in onActivityResult.
         */
        const val REQUEST_CODE_LANG = 100
    }
}
