/*
 * Lets the user pick a country or region entry and returns it to the caller. The list is drawn at
 * once from the copy cached in SystemCenter when that copy is non-empty, then requested again from
 * the server with locationList(500). A successful response replaces the cache, is saved as JSON in
 * preferences when non-empty, and redraws the list. Tapping the title bar's right text returns the
 * adapter's selected LocationBean under EXTRA_BEAN with RESULT_OK.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.member.adpater.LocationAdapter
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 国家地区
 */
class LocationActivity : BaseSwipeActivity() {

    private var adapter: LocationAdapter? = null

    companion object {
        const val EXTRA_BEAN = "extra_bean"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_location
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        findViewById<TitleBar>(R.id.title_bar).setOnRightClickListener(object :
            TitleBar.OnRightTextClickListener {
            override fun onRightTextClick() {
                // Repeated fast taps are ignored, so a second result is not set and finish is not
                // called again.
                if (OtherUtils.isFastClick()) {
                    return
                }
                // Nothing happens when no entry is selected; the screen stays open.
                val bean = adapter?.getSelectBean() ?: return
                val intent = Intent()
                intent.putExtra(EXTRA_BEAN, bean)
                setResult(RESULT_OK, intent)
                finish()
            }
        })

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)
        adapter = LocationAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        // When a cached list exists, the screen is filled before the request; the request is made
        // in either case.
        val list = SystemCenter.getInstance().locationList
        if (list.isNullOrEmpty().not()) {
            setLocationList(list)
        }
        locationList()
    }

    /**
     * A null or empty list shows the empty view and hides the recycler. Entries are ordered
     * numerically by area_code, so 86 comes before 852, and "-1" maps to 100000 so it sorts last.
     * Any other code that is not a number throws NumberFormatException from toInt.
     */
    private fun setLocationList(t: List<LocationBean>?) {
        val list = ArrayList<LocationBean>()
        if (!t.isNullOrEmpty()) {
            // "-1" entries are sorted to the end
            list.addAll(t.sortedBy { item -> if (item.area_code == "-1") 100000 else item.area_code.toInt() })
        }
        adapter?.setData(list)
        if (list.isEmpty()) {
            findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        } else {
            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        }
    }

    private fun locationList() {
        MemberHttpManager.getApiService()
            .locationList(500)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<LocationBean>() {
                override fun onSuccess(t: List<LocationBean>?, total: Int) {
                    // The in-memory cache is overwritten even by a null or empty result, while
                    // preferences keep their last non-empty JSON.
                    SystemCenter.getInstance().setLocationList(t)
                    if (t.isNullOrEmpty().not()) {
                        SPUtils.getInstance()
                            .put("sp_location_list", Gson().toJson(t))
                    }
                    setLocationList(t)
                }
            })
    }
}
