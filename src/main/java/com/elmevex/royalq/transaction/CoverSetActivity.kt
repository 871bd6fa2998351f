/*
 * Lets the user view and, in edit mode, change a list of CoverBean rows passed in through intent
 * extras, then hands the edited list back to the caller. start launches it for a result with the
 * list and an edit flag. init reads both, gives the list to CoverSetAdapter and syncs the buttons
 * through refreshEditMode. The adapter keeps the per-row rate strings (rateArray and mutArray),
 * which the confirm handler reads back by index, checks, and packs into new CoverBean objects
 * returned with RESULT_OK.
 */
package com.elmevex.royalq.transaction

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.elmevex.royalq.R
import com.elmevex.royalq.module.CoverBean
import com.elmevex.royalq.transaction.adapter.CoverSetAdapter
import io.dcloud.baselib.showToast
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import android.app.Activity
import kotlinx.android.synthetic.main.activity_cover_set.*

/**
 * @Class:        CoverSetActivity
 */
class CoverSetActivity : BaseSwipeActivity() {

    // Null when the intent lacks the extra; refreshEditMode treats that like an empty list and
    // keeps confirm hidden.
    private var cover:List<CoverBean>? = null
    private var isEdit:Boolean = false
    private var coverAdapter:CoverSetAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_cover_set
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        cover = intent?.getParcelableArrayListExtra("extra_cover")
        isEdit = intent?.getBooleanExtra("extra_edit", false) ?: false

        recycler_view.layoutManager = LinearLayoutManager(this)
        coverAdapter = CoverSetAdapter(this)
        recycler_view.adapter = coverAdapter
        coverAdapter!!.setData(cover)
        // Runs only after the adapter is created, because it also forwards the edit flag to the
        // adapter.
        refreshEditMode()

        iv_return.setOnClickListener {
            finish()
        }

        tv_edit.setOnClickListener {
            // Edit mode only switches on here; nothing turns it back off, and the button is hidden
            // once it is on. If ActivityCollector finds an open StrategySetActivity, that activity
            // is told as well.
            if (!isEdit) {
                isEdit = true
                refreshEditMode()
                var activity:StrategySetActivity? = ActivityCollector.getActivity(
                    StrategySetActivity::class.java) as StrategySetActivity?
                activity?.updateEdit(isEdit)
            }
        }

        tv_confirm.setOnClickListener {
            val result = ArrayList<CoverBean>()
            val list = coverAdapter?.list
            val earnRate = coverAdapter?.rateArray
            val caseRate = coverAdapter?.mutArray
            // Rows are checked in order, and the first failing row stops with a toast and sends no
            // result. A null or empty list skips the loop, so an empty list is returned with
            // RESULT_OK.
            if (!list.isNullOrEmpty()) {
                for (i in list.indices) {
                    // A missing entry becomes "0", which fails this first check. Example: case
                    // rate "2" with earn rate "0.0005" passes here but hits the 0.001 floor below,
                    // and earn rate "1.5" fails the upper bound of 1.0. Case rate "2" with earn
                    // rate "0.05" is accepted.
                    val tempCaseRate = caseRate?.get(i) ?: "0"
                    if (tempCaseRate.toDouble() <= 0.0) {
                        showToast(resources.getString(R.string.profit_back_tips3))
                        return@setOnClickListener
                    }
                    val tempEarnRate = earnRate?.get(i) ?: "0"
                    if (tempEarnRate.toDouble() < 0.001) {
                        showToast(resources.getString(R.string.profit_back_tips4))
                        return@setOnClickListener
                    }
                    if (tempEarnRate.toDouble() <= 0.0 || tempEarnRate.toDouble() > 1.0) {
                        showToast(resources.getString(R.string.profit_back_tips1))
                        return@setOnClickListener
                    }
                    // Keeps the row's back value from the adapter list and replaces both rates
                    // with the edited strings.
                    result.add(CoverBean(list[i].back, tempEarnRate.toString(), tempCaseRate.toString()))
                }
            }

            val intent = Intent()
            intent.putParcelableArrayListExtra("extra_cover", result)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun refreshEditMode() {
        if (isEdit) {
            tv_edit.visibility = View.GONE
            // Checks the list the screen was started with, not the adapter's current list.
            if (!cover.isNullOrEmpty()) {
                tv_confirm.visibility = View.VISIBLE
            } else {
                tv_confirm.visibility = View.GONE
            }
        } else {
            tv_edit.visibility = View.VISIBLE
            tv_confirm.visibility = View.GONE
        }
        coverAdapter?.updateEdit(isEdit)
    }

    companion object {
        const val EXTRA_COVER = "extra_cover"
        const val EXTRA_EDIT = "extra_edit"

        fun start(context: Activity, cover: ArrayList<CoverBean>, isEdit: Boolean, requestCode: Int) {
            val intent = Intent(context, CoverSetActivity::class.java)
            intent.putParcelableArrayListExtra("extra_cover", cover)
            intent.putExtra("extra_edit", isEdit)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
