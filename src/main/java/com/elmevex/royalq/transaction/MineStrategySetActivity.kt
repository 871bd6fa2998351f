/*
 * Lists the user's saved strategy settings and lets them add, edit, delete or, when opened for a
 * result, pick one. getTradeTempSet replaces list with the server's full set, and refreshRecycler
 * shows it or an empty view. Add and edit both open StrategySetActivity under REQUEST_SET, and a
 * RESULT_OK reply triggers a full reload. Delete asks for confirmation, calls the delete endpoint,
 * and on success removes the item locally without refetching.
 */
package com.elmevex.royalq.transaction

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
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.module.TradeSetBean
import com.elmevex.royalq.transaction.adapter.StrategySetAdapter
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_mine_strategy_set.*
import java.io.Serializable

class MineStrategySetActivity : BaseActivity() {

    private var adapter: StrategySetAdapter? = null
    /**
     * Null until the first successful load; read by addStrategySet for the size limit.
     */
    private var list: MutableList<TradeSetBean>? = null
    /**
     * True only when launched through startForResult, which sets EXTRA_RESULT.
     */
    private var requestForResult = false

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        requestForResult = intent?.getBooleanExtra(EXTRA_RESULT, false) ?: false

        title_bar.setOnRightIconClickListener(object : TitleBar.OnRightIconClickListener {
            override fun onRightIconClick() {
                addStrategySet()
            }
        })

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = StrategySetAdapter(this)
        adapter!!.setOnItemClickListener(object : StrategySetAdapter.OnItemClickListener {
            override fun onItemDelete(position: Int, bean: TradeSetBean) {
                AlertDialog.Builder(this@MineStrategySetActivity)
                    .setMessage(getString(R.string.del_strategy_set_tips))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.confirm)) { dialog, which ->
                        dialog.dismiss()
                        // The delete request is sent only after the user confirms; cancelling just
                        // closes the dialog.
                        delTradeTempSet(bean)
                    }
                    .show()
            }

            override fun onItemClick(bean: TradeSetBean) {
                // Without the result flag, tapping an item does nothing; only edit and delete act.
                if (requestForResult) {
                    val intent = Intent()
                    // The bean is returned as a Serializable extra, so the caller reads it back
                    // from EXTRA_SET.
                    intent.putExtra(EXTRA_SET, bean as Serializable)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            override fun onItemEdit(bean: TradeSetBean) {
                // Passing the bean opens the editor on it, while addStrategySet passes null to
                // create a new one.
                StrategySetActivity.start(this@MineStrategySetActivity, bean, REQUEST_SET)
            }
        })
        recycler_view.adapter = adapter
        getTradeTempSet()
        tv_add_now.setOnClickListener{
            // Rapid repeat taps on this button are ignored; the title bar icon calls
            // addStrategySet without this check.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            addStrategySet()
        }
    }

    private fun addStrategySet() {
        if (!list.isNullOrEmpty()) {
            // Caps the saved settings at 10, e.g. with 10 loaded a toast is shown and no editor
            // opens; a null or empty list skips the check.
            if (list!!.size >= 10) {
                showToast(this, getString(R.string.strategy_set_num_tips))
                return
            }
        }
        StrategySetActivity.start(this@MineStrategySetActivity, null, REQUEST_SET)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Any other request code or a cancelled editor leaves the current list as is.
        if (requestCode == REQUEST_SET) {
            if (resultCode == Activity.RESULT_OK) {
                getTradeTempSet()
            }
        }
    }

    private fun refreshRecycler() {
        adapter?.setData(list)
        if (list.isNullOrEmpty()) {
            recycler_view?.visibility = View.GONE
            empty_view?.visibility = View.VISIBLE
        } else {
            recycler_view?.visibility = View.VISIBLE
            empty_view?.visibility = View.GONE
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_mine_strategy_set

    private fun getTradeTempSet() {
        showLoadingDialog()
        HttpManager.apiService.getTradeTempSet()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<TradeSetBean>>() {
                override fun onSuccess(t: List<TradeSetBean>?) {
                    // Clears and refills the same list, so a null or empty response leaves it
                    // empty and shows the empty view.
                    if (list == null) list = mutableListOf()
                    list!!.clear()
                    if (!t.isNullOrEmpty()) list!!.addAll(t)
                    refreshRecycler()
                }
            })
    }

    private fun delTradeTempSet(bean: TradeSetBean) {
        showLoadingDialog()
        val params = JsonObject()
        params.addProperty("id", bean.id)
        HttpManager.apiService.delTradeTempSet(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Updates the screen locally instead of reloading; the list element equal to
                    // the confirmed bean is dropped.
                    list?.remove(bean)
                    refreshRecycler()
                }
            })
    }

    companion object {
        const val EXTRA_RESULT = "EXTRA_RESULT"
        const val EXTRA_SET = "EXTRA_SET"
        /**
         * Shared by add and edit, so one handler in onActivityResult covers both.
         */
        const val REQUEST_SET = 100

        /**
         * The caller picks the request code and gets the chosen setting back under EXTRA_SET with
         * RESULT_OK.
         */
        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, MineStrategySetActivity::class.java)
            intent.putExtra(EXTRA_RESULT, true)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
