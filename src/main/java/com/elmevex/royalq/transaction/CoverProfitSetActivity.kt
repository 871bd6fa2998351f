/*
 * Shows cover-profit rows (a rate plus takeProfitBack) passed in by the caller, lets the user
 * switch into edit mode, and returns the edited rows. init reads the list and edit flag, loads the
 * adapter, then refreshEditMode sets button visibility and the adapter's edit state. Entering edit
 * mode also calls updateEdit on an open StrategySetActivity found through ActivityCollector.
 * Confirm rebuilds the list from the adapter's rows and rates, rejects any rate below 0.01 and
 * returns the list with RESULT_OK.
 */
package com.elmevex.royalq.transaction

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.CoverProfitBean
import com.elmevex.royalq.transaction.adapter.CoverProfitSetAdapter

import io.dcloud.baselib.showToast
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity

import java.util.ArrayList

class CoverProfitSetActivity : BaseSwipeActivity() {
    /**
     * Only goes from false to true here; the edit button never turns it off.
     */
    private var isEdit = false
    /**
     * The list received at start, kept to decide whether confirm is shown in edit mode.
     */
    private var cover: List<CoverProfitBean>? = null

    private var coverProfitAdapter: CoverProfitSetAdapter? = null

    companion object {
        const val EXTRA_EDIT = "extra_edit"
        const val EXTRA_COVER_PROFIT = "extra_cover_profit"

        /**
         * The caller gets the edited rows in onActivityResult for requestCode, under
         * EXTRA_COVER_PROFIT.
         */
        fun start(context: Activity, cover: ArrayList<CoverProfitBean>, isEdit: Boolean, requestCode: Int) {
            val intent = Intent(context, CoverProfitSetActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_COVER_PROFIT, cover)
            intent.putExtra(EXTRA_EDIT, isEdit)
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_cover_profit_set
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        CoverProfitSetActivity@this.setStatusBarMode(this, true)
        cover = intent?.getParcelableArrayListExtra(EXTRA_COVER_PROFIT)
        isEdit = intent?.getBooleanExtra(EXTRA_EDIT, false) ?: false

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        coverProfitAdapter = CoverProfitSetAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = coverProfitAdapter
        coverProfitAdapter?.setData(cover)

        refreshEditMode()
        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            // A second tap while editing does nothing.
            if (!isEdit) {
                isEdit = true
                refreshEditMode()
                // getActivity returns null when no StrategySetActivity is registered, and then the
                // update is skipped.
                val strategySetActivity = ActivityCollector.getActivity(StrategySetActivity::class.java) as StrategySetActivity?
                strategySetActivity?.updateEdit(isEdit)
            }
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            var list = ArrayList<CoverProfitBean>()
            var data = coverProfitAdapter?.list
            // rateArray is indexed by row position, in step with data.
            var rateArray = coverProfitAdapter?.rateArray

            if (!data.isNullOrEmpty()) {
                for (i in 0 until data.size) {
                    // Rows without an entered rate fall back to the default rate
                    var rate = rateArray?.get(i) ?: "0.013"
                    // The first rate under 0.01 shows a toast and abandons the confirm, leaving
                    // the screen open: 0.005 is rejected, 0.01 is accepted.
                    if (rate.toDouble() < 0.01) {
                        this.showToast(getString(R.string.profit_rate_tips1))
                        return@setOnClickListener
                    }
                    // Each row keeps its takeProfitBack and takes the new rate.
                    list.add(CoverProfitBean(rate, data[i].takeProfitBack))
                }
            }
            // With no rows, an empty list is still returned with RESULT_OK.
            val intent = Intent()
            intent.putParcelableArrayListExtra(EXTRA_COVER_PROFIT, list)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun refreshEditMode() {
        if (isEdit) {
            findViewById<TextView>(R.id.tv_edit).visibility = View.GONE
            // Confirm depends on the list received at start, not on the adapter's current rows.
            if (cover.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
            }
            else {
                findViewById<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
            }
        }
        else {
            // Outside edit mode only the edit button is shown.
            findViewById<TextView>(R.id.tv_edit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
        }
        coverProfitAdapter?.updateEdit(isEdit)
    }
}
