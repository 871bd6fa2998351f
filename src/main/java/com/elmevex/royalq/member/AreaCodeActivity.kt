/*
 * Shows a searchable list of area entries fetched from the member API and hands the tapped entry's
 * country code back to the caller as an activity result. init sets up the RecyclerView and
 * adapter, starts the fetch and attaches a watcher to the search box. Both the fetch callback and
 * every text change go through refreshRecycler, which reads the shared mList and the current
 * search text to decide what is shown. Tapping an item sets RESULT_OK with the code under
 * EXTRA_CODE and closes the screen.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.adpater.AreaCodeAdapter
import com.elmevex.royalq.module.AreaBean
import com.elmevex.royalq.widget.EmptyView
import io.dcloud.component.common.BaseActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.regex.Pattern

class AreaCodeActivity : BaseActivity() {

    companion object {
        /**
         * Key under which the chosen entry's country_code is put in the result Intent.
         */
        const val EXTRA_CODE: String = "area_code"
    }

    private var adapter: AreaCodeAdapter? = null
    /**
     * Full list from the last successful fetch, null until one arrives; refreshRecycler filters
     * from it without changing it.
     */
    private var mList: List<AreaBean>? = null

    override fun getLayoutId() = R.layout.activity_area_code

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent()
        setStatusBarMode(this, true)
        val context = this
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        adapter = AreaCodeAdapter(context)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter!!.setOnItemClickListener(object : AreaCodeAdapter.OnItemClickListener {
            override fun onItemClick(bean: AreaBean) {
                val intent = Intent()
                intent.putExtra(EXTRA_CODE, bean.country_code)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
        // Typing before the response arrives is harmless, because refreshRecycler shows the empty
        // view while mList is null.
        getMobileAreaList()

        findViewById<EditText>(R.id.edt_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun afterTextChanged(p0: Editable?) {
                refreshRecycler()
            }
        })
        findViewById<ImageView>(R.id.ic_close).setOnClickListener { finish() }
    }

    private fun getMobileAreaList() {
        // Results are delivered on the main thread, and the subscription is tied to this
        // activity's lifecycle.
        MemberHttpManager.apiService.getMobileAreaList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<List<AreaBean>>() {
                override fun onSuccess(t: List<AreaBean>?) {
                    // A null response is stored as is, so the refresh below shows the empty view.
                    mList = t
                    refreshRecycler()
                }
            })
    }

    private fun refreshRecycler() {
        val keywords = findViewById<EditText>(R.id.edt_search).text.toString().trim()

        // With no data the empty view wins, whatever the search text is.
        if (mList == null || mList!!.isEmpty()) {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
        } else if (keywords.isNotEmpty()) {
            val filterData = mutableListOf<AreaBean>()
            for (item in mList!!) {
                try {
                    // The search text is used as a case-insensitive regex with find(), so it
                    // matches anywhere: "chi" matches the name "China" and "86" matches any code
                    // containing 86. Text that is not a valid regex, such as "(", throws for every
                    // item. Each throw is caught, nothing is added, and the empty view is shown.
                    val pattern = Pattern.compile(keywords, Pattern.CASE_INSENSITIVE)
                    val matcher1 = pattern.matcher(item.country_name_en)
                    val matcher2 = pattern.matcher(item.country_code)
                    if (matcher1.find() || matcher2.find()) {
                        filterData.add(item)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (filterData.isEmpty()) {
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            } else {
                // Only the adapter gets the filtered list; mList stays whole, so clearing the
                // search restores every entry.
                adapter?.setData(filterData)
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            }
        } else {
            adapter?.setData(mList)
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
        }
    }

}
