/*
 * Shows the user's saved withdrawal addresses and lets them edit or delete each one, add or remove
 * it from the whitelist, or open the whitelist and add-address screens. Each resume refetches the
 * whole list from the API into `list`, hands it to the adapter and switches between the recycler
 * and the empty view. Delete and whitelist-removal calls, once they succeed, update `list` at the
 * row position captured at click time and redraw the adapter, with no refetch. Adding to the
 * whitelist goes through VerifyActivity instead of calling the API here.
 */
package com.elmevex.royalq.coin

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.coin.adapter.AddressManageAdapter
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.AddressBean
import com.elmevex.royalq.module.DelAddressRequest
import com.elmevex.royalq.module.EditAddressBean
import com.elmevex.royalq.module.EditAddressRequest
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AddressManageActivity : BaseSwipeActivity() {

    /**
     * Stays null until the first successful load, then the same list is cleared and refilled on
     * every reload. The positions passed by adapter callbacks are used as indexes into it.
     */
    private var list: MutableList<AddressBean>? = null

    /**
     * Created on first access, which happens in init when it is attached to the recycler.
     */
    private val adapter by lazy { AddressManageAdapter(this) }

    override fun getLayoutId(): Int {
        return R.layout.activity_address_manage
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        findViewById<ImageView>(R.id.iv_return).setOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter.setOnItemClickListener(object : AddressManageAdapter.OnItemClickListener {
            override fun onWhiteAddClick(item: AddressBean) {
                // Whitelist changes require the user's whitelist to be switched on
                val white = UserInfo.instance.userBean?.props?.info?.get("white") == true
                if (!white) {
                    showWhiteOffDialog()
                    return
                }
                // Sends a one-element id list with the flag true, wrapped for the verification
                // screen under request code 100. The list is refreshed when this screen resumes.
                val ids = mutableListOf<Long>().apply { add(item.id) }
                VerifyActivity.start(
                    this@AddressManageActivity,
                    VerifyScene.EDIT_ADDRESS,
                    EditAddressBean(ids, true),
                    100,
                )
            }

            // Unlike adding, removal needs no verification step. It sends a props object with
            // white set to false for this single id.
            override fun onWhiteDelClick(position: Int, item: AddressBean) {
                val white = UserInfo.instance.userBean?.props?.info?.get("white") == true
                if (!white) {
                    showWhiteOffDialog()
                    return
                }
                val list = mutableListOf<Long>().also { it.add(item.id) }
                val props = JsonObject().apply {
                    addProperty("white", false)
                }
                editAddress(EditAddressRequest(list, props), position)
            }

            override fun onAddressEditClick(item: AddressBean) {
                AddWithdrawalAddressActivity.start(this@AddressManageActivity, item)
            }

            override fun onAddressDelClick(position: Int, item: AddressBean) {
                AlertDialog.Builder(this@AddressManageActivity)
                    .setTitle(getString(R.string.delete_address_title))
                    .setMessage(getString(R.string.delete_address_tips))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm)) { dialog, i ->
                        dialog.dismiss()
                        // Builds a one-element id list inside the dialog callback, so nothing is
                        // deleted until the user confirms.
                        val list = mutableListOf<Long>().also { list -> list.add(item.id) }
                        delAddress(list, position)
                    }
                    .show()
            }
        })
        findViewById<ImageView>(R.id.iv_whitelist).setOnClickListener {
            // Ignores taps that come too soon after the last one, so a double tap does not open
            // the screen twice.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this@AddressManageActivity, AddressWhiteActivity::class.java))
        }
        findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            startActivity(Intent(this@AddressManageActivity,AddWithdrawalAddressActivity::class.java))
        }
    }

    /**
     * Reloads on every resume, so changes made in the add, edit, whitelist or verification screens
     * appear when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        getAddressList()
    }

    private fun showWhiteOffDialog() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.whitelist_off_title))
            .setMessage(getString(R.string.whitelist_off_tips))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.open_whitelist)) { dialog, i ->
                dialog.dismiss()
                startActivity(Intent(this, AddressWhiteActivity::class.java))
            }
            .show()
    }

    private fun getAddressList() {
        // The loading dialog shown here is closed in doFinally, so it is dismissed on success and
        // on error alike.
        showLoadingDialog()
        HttpManager.apiService
            .getAddressList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<AddressBean>() {
                override fun onSuccess(data: List<AddressBean>?, total: Int) {
                    if (list == null) {
                        list = mutableListOf()
                    }
                    // Clearing comes before the optional add, so a null or empty response leaves
                    // the list empty. For example, 3 saved addresses followed by an empty response
                    // gives 0 rows and the empty view.
                    list!!.clear()
                    if (data != null && data.isNotEmpty()) {
                        list!!.addAll(data)
                    }

                    adapter.setData(
                        list
                    )

                    // Only one of the recycler and the empty view is visible at a time, based on
                    // whether the list has any rows.
                    if (!list.isNullOrEmpty()) {
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                    }
                }

            })
    }

    private fun delAddress(ids: MutableList<Long>, position: Int) {
        // An empty id list returns before any request is made.
        if (ids.isEmpty()) return
        val request = DelAddressRequest(ids)
        HttpManager.apiService
            .delAddress(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    showToast(getString(R.string.success))
                    // Removes the row locally instead of refetching. For example, deleting
                    // position 1 of 3 leaves 2 rows, with the former position 2 moving up to 1.
                    list?.removeAt(position)
                    adapter.notifyDataSetChanged()
                    // This call only switches to the empty view after the last row is removed.
                    // Showing the recycler again is left to the next reload.
                    if (list.isNullOrEmpty()) {
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                    }
                }

            })
    }

    private fun editAddress(request: EditAddressRequest, position:Int) {
        HttpManager.apiService
            .editAddress(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(data: JsonObject) {
                    showToast(getString(R.string.success))
                    // Marks the row as no longer whitelisted, matching the white=false props that
                    // were sent, so the redrawn row reflects the change without a reload.
                    list?.get(position)?.white = false
                    adapter.notifyDataSetChanged()
                }

            })
    }


}
