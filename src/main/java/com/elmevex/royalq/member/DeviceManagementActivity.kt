/*
 * Shows the user's trusted devices in a list that loads pages from the server, with
 * pull-to-refresh, load-more, and a title-bar action that removes every trusted device. The
 * refresh and load-more listeners only change the shared offset and then call
 * getDeviceTrustGroups, which puts a page into mList and redraws the list. Offset 0 means the
 * first page and replaces the list, and any other offset adds to it. When all trusts are removed,
 * the user is logged out of each session and sent to the login screen.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.auth.AuthService
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.adpater.DeviceManagementAdapter
import com.elmevex.royalq.module.TrustDeviceBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.showToast
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.gardavex.nim.config.preference.Preferences
import net.gardavex.nim.login.LogoutHelper

//设备管理中心
class DeviceManagementActivity : BaseSwipeActivity() {

    /**
     * Inner adapter wrapped by mLRecyclerViewAdapter. The recycler view is bound to the wrapper,
     * so refreshes go through the wrapper.
     */
    private var adapter: DeviceManagementAdapter? = null
    private var mLRecyclerViewAdapter:LRecyclerViewAdapter? = null

    /**
     * Index of the first row of the next request. It is 0 for the first page and grows by limit
     * with each load-more, e.g. 0, 20, 40.
     */
    private var offset: Int = 0
    /**
     * Page size sent with every request. It is also the cutoff used to decide that no more pages
     * remain.
     */
    private var limit: Int = 20
    /**
     * Rows gathered over all loaded pages. It is created lazily on the first successful response.
     */
    private var mList:ArrayList<TrustDeviceBean>? = null

    override fun getLayoutId(): Int = R.layout.activity_device_management

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener(object :
            TitleBar.OnRightTextClickListener {
            override fun onRightTextClick() {
                AlertDialog.Builder(this@DeviceManagementActivity)
                    .setTitle(getString(R.string.remove_trusted_device))
                    .setMessage(getString(R.string.remove_trusted_device_desc))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm)) { it, _ ->
                        it.dismiss()
                        deleteAllDeviceTrusts()
                    }
                    .show()
            }
        })

        findViewById<LxRecyclerView>(R.id.recycler_view).setLayoutManager(LinearLayoutManager(this@DeviceManagementActivity))
        adapter = DeviceManagementAdapter(this@DeviceManagementActivity)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        findViewById<LxRecyclerView>(R.id.recycler_view).setAdapter(mLRecyclerViewAdapter)

        // A pull-to-refresh starts again from the first page without the blocking loading dialog.
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener {
            offset = 0
            getDeviceTrustGroups(false)
        }

        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            // The offset moves forward before the request, so onSuccess sees offset > 0 and
            // appends the page.
            offset += limit
            getDeviceTrustGroups(false)
        }

        // The first load shows the loading dialog. Later refresh and load-more calls pass false.
        offset = 0
        getDeviceTrustGroups(true)
    }



    /**
     * load_ only controls whether the loading dialog is shown. doFinally dismisses the dialog in
     * every case, whether the request succeeds or fails.
     */
    private fun getDeviceTrustGroups(load_: Boolean){
        if (load_) {
            showLoadingDialog()
        }
        MemberHttpManager.getApiService()
            .getDeviceTrustGroups(limit,offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<TrustDeviceBean>() {
                override fun onSuccess(t: List<TrustDeviceBean>?, total: Int) {

                    if (mList == null){
                        mList = ArrayList()
                    }
                    // The first page replaces earlier rows and clears the no-more flag, so
                    // load-more can fire again after a refresh.
                    if (offset == 0) {
                        mList!!.clear()
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    // A null or empty page adds nothing. The list is still handed to the adapter,
                    // so the empty view logic below runs.
                    if (!t.isNullOrEmpty()) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)
                    // A short page means the server has no more rows. For example, with limit 20
                    // and 7 rows returned, load-more is turned off. A null page counts as 0 rows.
                    if ((t?.size ?: 0) < limit){
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(offset,total)

                    // The wrapper is notified, not the inner adapter, because the recycler view
                    // holds the wrapper.
                    mLRecyclerViewAdapter?.notifyDataSetChanged()

                    // With no rows, the right title text is cleared and the empty view replaces
                    // the footer. Otherwise the remove text is shown again.
                    if (mList == null || mList!!.isEmpty()) {
                        findViewById<TitleBar>(R.id.title_bar).setRightText("")
                        findViewById<EmptyView>(R.id.empty_view).setVisibility(View.VISIBLE)
                        findViewById<LxRecyclerView>(R.id.recycler_view).setFooterVisibility(
                            View.GONE)
                    } else {
                        findViewById<TitleBar>(R.id.title_bar).setRightText(getString(R.string.remove))
                        findViewById<EmptyView>(R.id.empty_view).setVisibility(View.GONE)
                        findViewById<LxRecyclerView>(R.id.recycler_view).setFooterVisibility(
                            View.VISIBLE)
                    }
                }
            })
    }


    //删除所有已信任设备
    private fun deleteAllDeviceTrusts() {
        showLoadingDialog()
        MemberHttpManager.getApiService()
            .deleteAllDeviceTrusts()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                // On success, all local login state is cleared before the login screen opens.
                override fun onSuccess(t: JsonObject) {
                    showToast(getString(R.string.plz_relogin))
                    //清除登录Token
                    UserInfo.getInstance().setUserInfo(null)
                    // The saved user token is overwritten, along with the user info cleared above.
                    Preferences.saveUserToken("")
                    LogoutHelper.logout()
                    // The NIM auth session is ended as well as the app's own LogoutHelper session.
                    NIMClient.getService(AuthService::class.java).logout()
                    UserInfo.getInstance().logout()
                    ActivityCollector.finishAll()
                    // The login screen is started last, after ActivityCollector.finishAll, using
                    // this activity as the context.
                    startActivity(Intent(this@DeviceManagementActivity, LoginActivity::class.java))
                }
            })
    }
}
