/*
 * Shows the user's saved addresses in a checkable list and lets the user delete them, add them to
 * or remove them from a whitelist, and switch whitelist checking on or off. Each time the screen
 * resumes, it reads the account's "white" flag from UserInfo and reloads the list through
 * getAddressList, which fills the shared list and passes it to the adapter. Every change to the
 * selection goes through refreshBtnEnable, which enables the action buttons to match the checked
 * items. Deleting and removing from the whitelist call the API directly, but adding to the
 * whitelist and switching checking go through VerifyActivity first.
 */
package com.elmevex.royalq.coin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.coin.adapter.AddressWhiteAdapter
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.AddressBean
import com.elmevex.royalq.module.DelAddressRequest
import com.elmevex.royalq.module.EditAddressBean
import com.elmevex.royalq.module.EditAddressRequest
import com.elmevex.royalq.module.VerifyScene
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_address_white.*

class AddressWhiteActivity : BaseSwipeActivity() {

    // Created in init and holds the check state; every button reads the current selection from it
    // through getCheckList.
    private var adapter: AddressWhiteAdapter? = null
    // Null until the first load succeeds, then reused as the same instance. getAddressList refills
    // it, the delete and edit success handlers change it in place, and refreshBtnEnable compares
    // its size with the number of checked items.
    private var list: MutableList<AddressBean>? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = AddressWhiteAdapter(this)
        recycler_view.adapter = adapter
        // The all argument is ignored; the button state is always worked out again from
        // getCheckList.
        adapter?.setOnCheckClickListener(object : AddressWhiteAdapter.OnCheckClickListener {
            override fun onCheck(all: Boolean) {
                refreshBtnEnable()
            }
        })

        iv_open_whitelist.setOnClickListener {
            // Ignores repeated taps, so a double tap cannot flip the toggle twice or open two
            // dialogs.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The toggle is flipped before the dialog appears. The cancel buttons flip it back,
            // and onResume resets it from the account flag after VerifyActivity returns.
            iv_open_whitelist.isSelected = !iv_open_whitelist.isSelected
            if (!iv_open_whitelist.isSelected) {
                //关闭白名单验证
                closeWhiteList()
            } else {
                //开启白名单
                openWhiteList()
            }
        }

        tv_check_all.setOnClickListener {
            // checkAll decides whether everything ends up checked or unchecked; the icon below
            // then follows getCheckAll.
            adapter?.checkAll()
            refreshBtnEnable()
            if (adapter?.getCheckAll() == true) {
                tv_check_all.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_select_selected),
                    null,
                    null,
                    null
                )
            } else {
                tv_check_all.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    resources.getDrawable(R.drawable.ic_select_unselected),
                    null,
                    null,
                    null
                )
            }
        }

        iv_whitelist_del.setOnClickListener {
            val checkList = adapter?.getCheckList()
            if (checkList.isNullOrEmpty()) {
                return@setOnClickListener
            }
            // Only checked items that are already whitelisted are sent. For example, checked [A
            // white, B not white] sends only A's id.
            val list = ArrayList<Long>()
            checkList.forEach {
                if (it.white) {
                    list.add(it.id)
                }
            }
            if (list.isEmpty()) {
                return@setOnClickListener
            }
            // Removing addresses from the whitelist is allowed only while account whitelist
            // checking is on. It sends {"white": false} for the ids without a verification step,
            // unlike adding.
            if (UserInfo.getInstance().userBean?.props?.info?.get("white") == true) {
                val json = JsonObject()
                json.addProperty("white", false)
                editAddress(EditAddressRequest(list, json), list)
            } else {
                showToast(this, getString(R.string.whitelist_off_tips1))
            }
        }

        iv_whitelist_add.setOnClickListener {
            val checkList = adapter?.getCheckList()
            if (checkList.isNullOrEmpty()) {
                return@setOnClickListener
            }
            val list = ArrayList<Long>()
            checkList.forEach {
                if (!it.white) {
                    list.add(it.id)
                }
            }
            if (list.isEmpty()) {
                return@setOnClickListener
            }
            if (UserInfo.getInstance().userBean?.props?.info?.get("white") == true) {
                // Adding needs verification. The request code 100 matches REQUEST_CODE_EDIT, so a
                // successful result clears the selection in onActivityResult.
                VerifyActivity.start(
                    this,
                    VerifyScene.EDIT_ADDRESS,
                    EditAddressBean(list, true),
                    100
                )
            } else {
                showToast(this, getString(R.string.whitelist_off_tips1))
            }
        }

        iv_del.setOnClickListener {
            val checkList = adapter?.getCheckList()
            if (checkList.isNullOrEmpty()) {
                return@setOnClickListener
            }
            // Deletion covers every checked item, whitelisted or not, and the request is sent only
            // after the user confirms.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_address_title))
                .setMessage(getString(R.string.delete_address_tips))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog, which ->
                    dialog.dismiss()
                    val list = ArrayList<Long>()
                    checkList.forEach {
                        list.add(it.id)
                    }
                    delAddress(list, checkList)
                }.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on first display and on every return from VerifyActivity, so the toggle and the
        // list reflect the account's state after any verification.
        iv_open_whitelist.isSelected =
            UserInfo.getInstance().userBean?.props?.info?.get("white") == true
        getAddressList()
    }

    // Delete is enabled when anything is checked. Remove-from-whitelist is enabled when any
    // checked item is white, and add is enabled when any checked item is not. For example, checked
    // [white, not white] enables all three, and the loop stops as soon as both kinds have been
    // seen.
    private fun refreshBtnEnable() {
        val checkList = adapter?.getCheckList()
        iv_del.isEnabled = !checkList.isNullOrEmpty()
        if (!checkList.isNullOrEmpty()) {
            var deleteAble = false
            var addAble = false
            for (address in checkList) {
                if (address.white) {
                    deleteAble = true
                } else {
                    addAble = true
                }
                if (deleteAble && addAble) {
                    break
                }
            }
            iv_whitelist_del.isEnabled = deleteAble
            iv_whitelist_add.isEnabled = addAble
        } else {
            iv_whitelist_del.isEnabled = false
            iv_whitelist_add.isEnabled = false
        }
        // The check-all icon shows as selected only when the checked count equals the list size.
        // An empty selection always shows it unselected, including for an empty list.
        if (!checkList.isNullOrEmpty() && checkList.size == list?.size) {
            tv_check_all.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_select_selected),
                null,
                null,
                null
            )
        } else {
            tv_check_all.setCompoundDrawablesRelativeWithIntrinsicBounds(
                resources.getDrawable(R.drawable.ic_select_unselected),
                null,
                null,
                null
            )
        }
    }

    // The dialog cannot be cancelled, so only its two buttons close it. Cancel undoes the earlier
    // toggle flip; confirm hands the switch to VerifyActivity with true.
    private fun openWhiteList() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.whitelist_open_title))
            .setMessage(getString(R.string.whitelist_open_tips))
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
                iv_open_whitelist.isSelected = !iv_open_whitelist.isSelected
            }
            .setPositiveButton(getString(R.string.open)) { dialog, which ->
                dialog.dismiss()
                VerifyActivity.start(this, VerifyScene.WHITE, true)
            }
            .show()
    }

    // Works the same way as openWhiteList, but asks VerifyActivity to switch checking off with
    // false.
    private fun closeWhiteList() {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.whitelist_close_title))
            .setMessage(getString(R.string.close_white_limit_desc))
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                dialog.dismiss()
                iv_open_whitelist.isSelected = !iv_open_whitelist.isSelected
            }
            .setPositiveButton(getString(R.string.close)) { dialog, which ->
                dialog.dismiss()
                VerifyActivity.start(this, VerifyScene.WHITE, false)
            }
            .show()
    }

    private fun getAddressList() {
        showLoadingDialog()
        // Checks are cleared before the request so no selection survives into the reloaded data;
        // the loading dialog is closed in doFinally whether the request succeeds or fails.
        adapter?.clearCheck()
        refreshBtnEnable()
        HttpManager.getApiService().getAddressList()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver3<AddressBean>() {
                override fun onSuccess(t: List<AddressBean>?, total: Int) {
                    // The list is created lazily and then cleared and refilled in place. A null or
                    // empty response leaves it empty, which shows the empty view instead of the
                    // list.
                    if (list == null) {
                        list = ArrayList()
                    }
                    list?.clear()
                    if (!t.isNullOrEmpty()) {
                        list?.addAll(t)
                    }
                    adapter?.setData(list)
                    refreshBtnEnable()
                    if (!list.isNullOrEmpty()) {
                        recycler_view.visibility = View.VISIBLE
                        empty_view.visibility = View.GONE
                    } else {
                        recycler_view.visibility = View.GONE
                        empty_view.visibility = View.VISIBLE
                    }
                }
            })
    }

    // The delete button is disabled while the request runs to prevent a second submission. On
    // error it is enabled again; on success its state comes from refreshBtnEnable after the checks
    // are cleared.
    private fun delAddress(ids: List<Long>, checkList: List<AddressBean>) {
        if (ids.isEmpty()) {
            return
        }
        val request = DelAddressRequest(ids.toMutableList())
        iv_del.isEnabled = false
        HttpManager.getApiService().delAddress(request)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@AddressWhiteActivity, getString(R.string.success))
                    // Takes the deleted beans out of the local list instead of reloading from the
                    // server.
                    list?.removeAll(checkList)
                    adapter?.setData(list)
                    // Only the switch to the empty view is handled here; if items remain, the list
                    // stays visible as it was.
                    if (list.isNullOrEmpty()) {
                        recycler_view.visibility = View.GONE
                        empty_view.visibility = View.VISIBLE
                    }
                    adapter?.clearCheck()
                    refreshBtnEnable()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    iv_del.isEnabled = true
                }
            })
    }

    // On success the matching beans are updated locally rather than reloaded. For each id, the
    // first bean with that id has white set to false, so ids [5] clears only bean 5's flag.
    private fun editAddress(request: EditAddressRequest, ids: List<Long>) {
        // Disabled during the request and enabled again only on error; on success refreshBtnEnable
        // sets it from the now empty selection.
        iv_whitelist_del.isEnabled = false
        HttpManager.getApiService().editAddress(request)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@AddressWhiteActivity, getString(R.string.success))
                    if (!list.isNullOrEmpty()) {
                        for (id in ids) {
                            for (bean in list!!) {
                                if (bean.id == id) {
                                    bean.white = false
                                    break
                                }
                            }
                        }
                        adapter?.setData(list)
                    }
                    adapter?.clearCheck()
                    refreshBtnEnable()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    iv_whitelist_del.isEnabled = true
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the add-to-whitelist verification clears the selection.
        // The onResume that follows then reloads the list with the server's whitelist flags.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_EDIT) {
                adapter?.clearCheck()
                refreshBtnEnable()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_address_white
    }

    companion object {
        /**
         * Must match the request code passed to VerifyActivity.start for adding addresses to the
         * whitelist.
         */
        const val REQUEST_CODE_EDIT = 100
    }
}
