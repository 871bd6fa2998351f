/*
 * Shows one trusted device, passed in through the intent, together with a paged list of trust
 * records for that device's id. Callers open the screen through start. init reads the bean back,
 * fills in the device name and icon, and wires the list with load-more only, because
 * pull-to-refresh is turned off. getDeviceTrusts fetches limit records from offset and merges them
 * into mList, using the same clear-on-offset-0 rule as other paged lists.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.adpater.DeviceDetailAdapter
import com.elmevex.royalq.module.TrustDeviceBean
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeviceDetailActivity : BaseSwipeActivity() {

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // The cast throws if the extra holds some other type; if the extra is absent, deviceId
        // stays null and the request is still sent with it.
        val deviceTrustBean = intent?.getSerializableExtra(EXTRA_BEAN) as TrustDeviceBean?
        if (deviceTrustBean != null) {
            deviceId = deviceTrustBean.deviceId
            findViewById<TextView>(R.id.tv_device).text=deviceTrustBean.device
            // The match ignores case, so a name such as "WebPC-Chrome" gets the computer icon and
            // every other name gets the phone icon; a null device name throws here.
            if(deviceTrustBean.device!!.toLowerCase().contains("webpc")){
                findViewById<ImageView>(R.id.iv_device).setImageResource(R.drawable.ic_security_computer)
            }else{
                findViewById<ImageView>(R.id.iv_device).setImageResource(R.drawable.ic_security_phone)
            }
        }
        findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = DeviceDetailAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter!!)
        findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        findViewById<LxRecyclerView>(R.id.recycler_view).setPullRefreshEnabled(false)
        // Each load-more moves offset forward by one page size, such as 0 to 20; nothing here
        // moves it back.
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener {
            offset += limit
            getDeviceTrusts(false)
        }
        // Starting at 0 makes the first response clear mList and re-enable load-more.
        offset = 0
        getDeviceTrusts(true)
    }

    private var deviceId: String? = null
    private var offset = 0
    private var limit = 20
    private var mList: ArrayList<TrustDeviceBean>? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var adapter: DeviceDetailAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_device_detail
    }

    private fun getDeviceTrusts(posts: Boolean) {
        if (posts) showLoadingDialog()
        // This API takes limit before offset, followed by the device id read in init.
        MemberHttpManager.getApiService().getDeviceTrusts(limit, offset, deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<TrustDeviceBean>() {
                override fun onSuccess(t: List<TrustDeviceBean>?, total: Int) {
                    if (mList == null) {
                        mList = ArrayList()
                    }
                    if (offset == 0) {
                        mList!!.clear()
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    if (t.isNullOrEmpty().not()) mList!!.addAll(t!!)
                    adapter?.setData(mList)
                    // Fewer rows than limit means no later page, so load-more is switched off; for
                    // example, 5 rows with a limit of 20.
                    if ((t?.size ?: 0) < limit) {
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(offset, total)
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // This screen has no empty view, so an empty result simply hides the list.
                    if (mList.isNullOrEmpty()) {
                        findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.GONE
                    } else {
                        findViewById<LxRecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    }
                }
            })
    }

    companion object {

        /**
         * Key written by start and read back by init.
         */
        const val EXTRA_BEAN = "EXTRA_BEAN"

        /**
         * Puts the bean into the intent under EXTRA_BEAN; init reads it back with
         * getSerializableExtra.
         */
        fun start(context: Context, bean: TrustDeviceBean) {
            val starter = Intent(context, DeviceDetailActivity::class.java)
                .putExtra(EXTRA_BEAN, bean)
            context.startActivity(starter)
        }
    }
}
