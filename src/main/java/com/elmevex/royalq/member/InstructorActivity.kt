/*
 * Shows a paged, searchable list of instructors with a header that changes depending on whether
 * the signed-in user is an instructor. It also lets a member pick an instructor or apply to become
 * one, after checking membership status. `init` builds the list adapter and header view and wires
 * their listeners, then starts three requests: the user's instructor identity, the first page of
 * the list, and the user's current instructor. `instructorList` pages through results using the
 * shared `offset`, `limit`, `lang` fields and the search box text. Actions blocked by an expired
 * or invalid membership go through `checkBalanceForActivate*`, which compares the USDT balance
 * against the activation fee and opens an activate or deposit prompt. Changes made here or
 * elsewhere come back through an RxBus subscription that refreshes the adapter or reloads the
 * page.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.elmevex.royalq.member.adpater.InstructorHeadAdapter
import com.elmevex.royalq.module.AccountBean
import com.elmevex.royalq.module.ActivateBean
import com.elmevex.royalq.module.InstructorBean
import com.elmevex.royalq.module.InstructorStudent
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView

import de.hdodenhof.circleimageview.CircleImageView

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.KeyboardUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_instructor.*

class InstructorActivity : BaseSwipeActivity() {

    companion object {
        /**
         * Request code for the language picker. `onActivityResult` reads the picked language only
         * for this code.
         */
        const val REQUEST_CODE_LANG = 100
    }

    // The signed-in user's own row from the instructor list, or null when the user is not an
    // instructor. It is set by `getUserInstructorIdentity` and decides which header section is
    // shown.
    private var userInstructor: InstructorBean? = null
    // The stream returned by `RxBus` registration is kept so that `onDestroy` can unregister this
    // exact instance.
    private var observable: Observable<RxBusBean>? = null

    // Holds every row loaded so far across pages. It is created on the first successful response
    // and cleared whenever a response arrives with offset 0.
    private var mList: ArrayList<InstructorBean>? = null
    private var adapter: InstructorAdapter? = null
    private var headAdapter: InstructorHeadAdapter? = null

    // Wraps `adapter` so the header view scrolls as the first row of the list. The search box,
    // language filter, apply layout and empty view all live inside that header.
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var headView: View? = null
    // The row index of the page being requested. Refresh, search, filter change and bus reload
    // reset it to 0, and load-more adds `limit`, so requests run 0, 20, 40 and so on.
    private var offset: Int = 0
    private var limit: Int = 20
    // The language filter sent with list requests. It starts as the user's language and is
    // replaced by the picker result in `onActivityResult`.
    private var lang: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_instructor
    }

    // Bus ids ADD and REMOVE only re-mark which row is the user's instructor, using the value
    // already stored in `userBean`. The APPLY id re-checks the user's instructor identity, since
    // applying can change which header is shown, and reloads the list from the first page.
    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        observable!!.subscribe {
            if (it.id == BusConstants.BUS_INSTRUCTOR_ADD || it.id == BusConstants.BUS_INSTRUCTOR_REMOVE) {
                adapter?.setMineInstructor(UserInfo.getInstance().userBean?.instructor)
            } else if (it.id == BusConstants.BUS_INSTRUCTOR_APPLY) {
                getUserInstructorIdentity()
                offset = 0
                instructorList(false)
            }
        }

    }

    // The adapters and header are built before the three requests at the end, because their
    // callbacks write into `headView`, `adapter` and `headAdapter`.
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        initObservable()
        lang = UserInfo.getInstance().userLanguage

        recycler_view.layoutManager = LinearLayoutManager(this)
        // The header is inflated separately from the activity layout. For that reason its children
        // are always reached through `headView.findViewById` and never through the synthetic view
        // properties.
        headView = LayoutInflater.from(this).inflate(R.layout.header_instructor, null)
        adapter = InstructorAdapter(this)
        adapter!!.setOnItemClickListener(object : InstructorAdapter.OnItemClickListener {
            override fun onItemClick(item: InstructorBean) {
                InstructorHomeActivity.start(this@InstructorActivity, item.userId)
            }

            // The membership gate runs first. An expired membership opens `ExpiredDialog`, whose
            // action starts the balance check. A membership that is not valid goes straight to the
            // balance check. Either case returns without adding the instructor. A null `userBean`
            // skips both checks.
            override fun onInstructorAddClick(item: InstructorBean) {
                val userData = UserInfo.getInstance().userBean
                if (userData != null && userData.isMembershipExpired) {
                    ExpiredDialog(this@InstructorActivity) {
                        val activeFee = SystemCenter.getInstance().activeFee
                        // An empty cached fee selects the variant that first loads the fee from
                        // system config. Once loaded, the fee is cached, so later calls use the
                        // plain balance check.
                        if (activeFee.isNullOrEmpty()) {
                            checkBalanceForActivateWithFee()
                        } else {
                            checkBalanceForActivate()
                        }
                    }.show()
                    return
                }
                if (userData != null && !userData.isMembershipValid) {
                    val activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee()
                    } else {
                        checkBalanceForActivate()
                    }
                    return
                }

                // `canJoinCount` falls back to 3 when the user bean or the count is null.
                val count = UserInfo.getInstance().userBean?.canJoinCount ?: 3
                var bean = UserInfo.getInstance().userBean
                val hasInstructor = bean?.instructor
                // A user who already has an instructor only sees an informational dialog, and no
                // request is sent.
                if (!hasInstructor.isNullOrEmpty()) {
                    ConfirmDialog(this@InstructorActivity, getString(R.string.remove_instructor_desc), getString(R.string.remind), true,getString(R.string.confirm)).show()
                } else {
                    if (count > 0) {
                        // The join request is sent only from the dialog's confirm action, with the
                        // tapped row's user id.
                        val dia = ConfirmDialog(this@InstructorActivity, getString(R.string.add_instructor_desc), getString(R.string.add_instructor_title), true,getString(R.string.confirm),getString(R.string.later)) {
                            studentJoinApply(item.userId)
                        }
                        dia.show()
                    } else {
                        // This branch is reached only when count is 0 or less, so `add` is 3 minus
                        // count. For example, a count of 0 gives 3, and the message is formatted
                        // with 3 and 0.
                        val add = if (count > 3) 0 else 3 - count
                        val dia = InstructorDialog(this@InstructorActivity, add, String.format(getString(R.string.change_instructor_remind), 3, count), getString(R.string.cannot_add_instructor), true)
                        dia.show()
                    }
                }

            }

        })

        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        mLRecyclerViewAdapter!!.addHeaderView(headView)
        recycler_view.adapter = mLRecyclerViewAdapter
        // Pull-to-refresh restarts from the first page, so `onSuccess` clears `mList` and
        // re-enables load-more.
        recycler_view.setOnRefreshListener {
            offset = 0
            instructorList(false)
        }
        // Load-more advances by one page. If that request fails, `onError` steps `offset` back.
        recycler_view.setOnLoadMoreListener {
            offset += limit
            instructorList(false)
        }

        headView?.findViewById<RecyclerView>(R.id.recycler_head)?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        headAdapter = InstructorHeadAdapter(this)
        headView?.findViewById<RecyclerView>(R.id.recycler_head)?.adapter = headAdapter
        // Only the keyboard's search action starts a query. It hides the keyboard and reloads from
        // row 0 with the typed keyword.
        headView?.findViewById<AppCompatEditText>(R.id.edt_search)?.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                KeyboardUtils.hideSoftInput(view)
                offset = 0
                instructorList(false)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        headView?.findViewById<AppCompatEditText>(R.id.edt_search)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Typing does not query. Clearing the box fully reloads page 0, which sends `lang`
            // again because the keyword is now empty.
            override fun afterTextChanged(s: Editable?) {
                val keyword = s?.toString()
                if (keyword.isNullOrEmpty()){
                    offset = 0
                    instructorList(false)
                }
            }
        })

        headView?.findViewById<TextView>(R.id.tv_lang_filter)?.text = AppUtil.getLanguageStr(this, lang)

        headView?.findViewById<TextView>(R.id.tv_lang_filter)?.setOnClickListener {
            // `isFastClick` drops rapid repeat taps, so the picker is not opened twice.
            if (OtherUtils.isFastClick) return@setOnClickListener
            LanguageActivity.start(this@InstructorActivity, lang, REQUEST_CODE_LANG)
        }

        title_bar.setOnRightIconClickListener(object : TitleBar.OnRightIconClickListener {
            override fun onRightIconClick() {
                startActivity(Intent(this@InstructorActivity, InstructorPersonalActivity::class.java))
            }
        })

        // The intent to the apply screen is built up front. When the membership check blocks it,
        // the intent is handed through the activation or deposit flow instead of being started
        // here.
        headView?.findViewById<LinearLayout>(R.id.layout_instructor_apply)?.setOnClickListener {
            val intent = Intent(this@InstructorActivity, InstructorApplyActivity::class.java)
            val userData = UserInfo.getInstance().userBean
            if (userData != null && userData.isMembershipExpired) {
                ExpiredDialog(this@InstructorActivity) {
                    val activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee(intent)
                    } else {
                        checkBalanceForActivate(intent)
                    }
                }.show()
            } else {
                if (userData != null && !userData.isMembershipValid) {
                    val activeFee = SystemCenter.getInstance().activeFee
                    if (activeFee.isNullOrEmpty()) {
                        checkBalanceForActivateWithFee(intent)
                    } else {
                        checkBalanceForActivate(intent)
                    }
                } else {
                    startActivity(intent)
                }
            }
        }

        // Three initial requests run independently. Only the list request asks for the loading
        // dialog through its flag, while `getUserInstructorIdentity` always shows it.
        getUserInstructorIdentity()
        instructorList(true)
        getMineInstructor()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the same stream stored in `initObservable`. It is guarded because
        // registration happens in `init`.
        if (observable != null) {
            RxBus.getInstance().unregister(RxBusBean::class.java, observable!!)
        }
    }

    // Loads one page at `offset` into the list. The `loading` flag only controls whether the
    // blocking dialog is shown, and pull and load-more pass false because the list shows its own
    // spinner.
    private fun instructorList(loading: Boolean) {
        if (loading) {
            showLoadingDialog()
        }

        val keyword = headView?.findViewById<AppCompatEditText>(R.id.edt_search)?.text?.toString()
        // A non-empty keyword sends a null language, so a search is not narrowed by the language
        // filter. Without a keyword, the current `lang` is sent.
        val language = if (keyword.isNullOrEmpty()) {
            lang
        } else {
            null
        }

        HttpManager.apiService.instructorList(offset, limit, language, keyword)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseListObserver3<InstructorBean>() {
                // Runs on the main thread. The page is appended to `mList` and the adapter gets
                // the whole list each time.
                override fun onSuccess(data: List<InstructorBean>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    // A first-page response replaces the earlier rows and lifts any earlier
                    // no-more state.
                    if (offset == 0) {
                        mList!!.clear()
                        recycler_view?.setNoMore(false)
                    }

                    if (!data.isNullOrEmpty()) {
                        mList!!.addAll(data)
                    }
                    adapter?.setData(mList)
                    // A short page marks the end. With a limit of 20, a response of 12 rows, or a
                    // null one, stops further load-more.
                    if ((data?.size ?: 0) < limit) {
                        recycler_view?.setNoMore(true)
                    }

                    // Ends the refresh or load-more indicator, passing the page offset and the
                    // server total.
                    recycler_view?.refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // The empty view sits in the header, so it stays visible even with no rows.
                    // The footer is hidden so the no-more text does not show under it.
                    if (mList.isNullOrEmpty()) {
                        headView?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.VISIBLE
                        recycler_view?.setFooterVisibility(View.GONE)
                    } else {
                        headView?.findViewById<EmptyView>(R.id.empty_view)?.visibility = View.GONE
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Ends the refresh or load-more spinner on failure. A failed later page rolls
                    // the offset back so the same page is requested again.
                    if (offset > 0) {
                        offset -= limit
                    }
                    recycler_view?.refreshComplete(0)
                }

            })

    }

    // Fills the header strip for non-instructors with the first 6 instructors' user ids, and shows
    // the server total as "+N". The count layout is hidden when no ids come back.
    private fun getAllInstructor() {
        showLoadingDialog()

        HttpManager.apiService.instructorList(0, 6)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseListObserver3<InstructorBean>() {
                override fun onSuccess(data: List<InstructorBean>?, total: Int) {
                    val idList = ArrayList<String>()
                    data?.forEach {
                        idList.add(it.userId)
                    }
                    headAdapter?.setData(idList)
                    headView?.findViewById<TextView>(R.id.tv_number_total)?.text = "+${total}"
                    if (idList.size > 0) {
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor_total)?.visibility = View.VISIBLE
                    } else {
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor_total)?.visibility = View.GONE
                    }
                }

            })
    }

    private fun getUserInstructorIdentity() {
        showLoadingDialog()

        // Searches the instructor list using the current user's id as the keyword, limited to 1
        // row. Only a row whose user id matches is taken as the user's own instructor record.
        HttpManager.apiService.instructorList(0, 1, null, UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseListObserver3<InstructorBean>() {
                override fun onSuccess(data: List<InstructorBean>?, total: Int) {
                    // Only a row whose `userId` equals the signed-in id is accepted. A keyword
                    // search that returns some other user therefore leaves `userInstructor` null.
                    userInstructor = data?.firstOrNull { it.userId == UserInfo.getInstance().userBean?.id }
                    // An instructor sees their own avatar, name and student count, and the strip
                    // is filled by `studentList`. Anyone else sees the apply entry, and the strip
                    // is filled by `getAllInstructor`. Both paths write the same header views.
                    if (userInstructor != null) {
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor_apply)?.visibility = View.GONE
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor)?.visibility = View.VISIBLE
                        headView?.findViewById<TextView>(R.id.tv_member_title)?.text = getString(R.string.student_num)
                        AppUtil.loadHeadImage(this@InstructorActivity, UserInfo.getInstance().userBean?.id, headView?.findViewById<CircleImageView>(R.id.civ_instructor_head))
                        headView?.findViewById<TextView>(R.id.tv_instructor_name)?.text = UserInfo.getInstance().userBean?.nickname
                        studentList()
                    } else {
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor_apply)?.visibility = View.VISIBLE
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor)?.visibility = View.GONE
                        headView?.findViewById<TextView>(R.id.tv_member_title)?.text = getString(R.string.instructor_num)
                        getAllInstructor()
                    }
                }

            })
    }

    // Refreshes the user's instructor, `studentTime` and `canJoinCount` from the activation data
    // and saves them. The add-instructor check reads `canJoinCount`, and the adapter is re-marked
    // with the returned instructor.
    private fun getMineInstructor(){
        HttpManager.apiService.getActivate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<ActivateBean>() {
                override fun onSuccess(data: ActivateBean?) {
                    UserInfo.getInstance().userBean?.let {
                        // A null instructor is stored as an empty string, which the add check
                        // treats as having no instructor.
                        it.instructor = data?.instructor?:""
                        it.studentTime = data?.studentTime
                        it.canJoinCount = data?.canJoinCount
                        UserInfo.getInstance().updateUserInfo()
                    }
                    adapter?.setMineInstructor(data?.instructor)
                }
            })
    }

    // The instructor counterpart of `getAllInstructor`. It shows the first 6 students' ids and the
    // total student count in the same header strip.
    private fun studentList() {
        showLoadingDialog()

        HttpManager.apiService.studentList(0, 6)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseListObserver3<InstructorStudent>() {
                override fun onSuccess(data: List<InstructorStudent>?, total: Int) {
                    val idList = ArrayList<String>()
                    data?.forEach {
                        idList.add(it.userId)
                    }
                    headAdapter?.setData(idList)
                    headView?.findViewById<TextView>(R.id.tv_number_total)?.text = "+${total}"
                    if (idList.size > 0) {
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor_total)?.visibility = View.VISIBLE
                    } else {
                        headView?.findViewById<LinearLayout>(R.id.layout_instructor_total)?.visibility = View.GONE
                    }
                }

            })
    }

    // Sends the join request with body `{"instructor": userId}`. On success it stores `userId` as
    // the user's instructor locally and re-marks the list.
    fun studentJoinApply(userId: String) {
        showLoadingDialog()
        val info = JsonObject()
        info.addProperty("instructor", userId)
        HttpManager.apiService.studentJoinApply(info)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    showToast(this@InstructorActivity, getString(R.string.add_instructor_success))
                    UserInfo.getInstance().userBean?.let {
                        it.instructor = userId
                        UserInfo.getInstance().updateUserInfo()
                    }
                    adapter?.setMineInstructor(userId)
                    // The `BUS_INSTRUCTOR_ADD` handler in `initObservable` reads
                    // `userBean.instructor`. That field was already set to `userId` above, so the
                    // handler sees the new value.
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INSTRUCTOR_ADD))
                }

            })
    }

    // Loads the `activate_cost` config value and caches it in `SystemCenter`, then fetches the
    // user's accounts in the same chain. The fee is therefore cached before the balance comparison
    // runs.
    fun checkBalanceForActivateWithFee(activateToIntent: Intent? = null) {
        showLoadingDialog()
        val apiService = HttpManager.apiService
        apiService.sysConfig("activate_cost")
            .flatMap {
                val feeValue = it.get("data").asString
                // An empty config value is replaced by the literal "120", so the later
                // `toBigDecimal` always has a value.
                SystemCenter.getInstance().activeFee = if (feeValue.isNullOrEmpty()) "120" else feeValue
                apiService.account(UserInfo.getInstance().userBean?.id)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(data: List<AccountBean>?) {
                    // The balance defaults to "0" when there is no USDT account. If several USDT
                    // entries come back, the last one wins.
                    var balance = "0"
                    data?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    // The comparison uses `BigDecimal` on the string values. For example, "150.5"
                    // against "120" is sufficient and leads to the activate prompt, while "80"
                    // leads to the deposit prompt.
                    val sufficientBalance = balance.toBigDecimal() >= activeFee.toBigDecimal()
                    showActivateRequiredDialog(sufficientBalance, activateToIntent)
                }
            })
    }

    // Same balance check as `checkBalanceForActivateWithFee`, but it trusts the fee already cached
    // in `SystemCenter`. It still falls back to "120" if that value is empty.
    fun checkBalanceForActivate(activateToIntent: Intent? = null) {
        showLoadingDialog()
        HttpManager.apiService.account(UserInfo.getInstance().userBean?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<AccountBean>>() {
                override fun onSuccess(data: List<AccountBean>?) {
                    var balance = "0"
                    data?.forEach {
                        if (it.asset == "USDT") {
                            balance = it.balance
                        }
                    }
                    val fee = SystemCenter.getInstance().activeFee
                    val activeFee = if (fee.isNullOrEmpty()) "120" else fee
                    val sufficientBalance = balance.toBigDecimal() >= activeFee.toBigDecimal()
                    showActivateRequiredDialog(sufficientBalance, activateToIntent)
                }
            })
    }

    // Both dialogs show a "later" option and an action button. The pending `activateToIntent`,
    // which may be null, is forwarded to `ActivateActivity` or `DepositActivity` unchanged.
    private fun showActivateRequiredDialog(balanceSufficient: Boolean, activateToIntent: Intent? = null) {
        if (balanceSufficient) {
            NewAlertDialog(this@InstructorActivity,
                getString(R.string.action_required),
                getString(R.string.sufficient_balance_active),
                getString(R.string.later),
                getString(R.string.go_activate)
            ) {
                ActivateActivity.start(this@InstructorActivity, activateToIntent)
            }.show()

        } else {
            NewAlertDialog(this@InstructorActivity,
                getString(R.string.action_required),
                getString(R.string.insufficient_balance_deposit),
                getString(R.string.later),
                getString(R.string.go_deposit)
            ) {
                // "VERIFY_ACTIVATE" is passed as-is to `DepositActivity` along with the pending
                // intent.
                DepositActivity.start(this@InstructorActivity, "VERIFY_ACTIVATE", activateToIntent)
            }.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result that carries data is handled. A cancelled picker leaves the
        // filter unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_LANG) {
                // The local `lang` shadows the field, so the field is reached through
                // `this@InstructorActivity`.
                val lang = data.getStringExtra("extra_lang")
                // Picking the same language again does nothing. A different one updates the label
                // and reloads from row 0.
                if (this@InstructorActivity.lang != lang) {
                    this@InstructorActivity.lang = lang
                    headView?.findViewById<TextView>(R.id.tv_lang_filter)?.text = AppUtil.getLanguageStr(this, this@InstructorActivity.lang)
                    offset = 0
                    instructorList(false)
                }
            }
        }
    }
}
