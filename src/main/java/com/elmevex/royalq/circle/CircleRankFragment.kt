/*
 * Shows a ranking screen where the first three entries go into a grid inside a list header and the
 * remaining entries fill the recycler list below. The type argument "1", "2" or "3" chooses the
 * header texts, the banner image and the request keys. A three-entry popup sets rankTime, and
 * refreshRank maps it to the total, month or week request. For type "1", a radio group switches
 * the request key to "4" through rb_profit_rate's checked state. Every request shows a loading
 * dialog, runs on the IO scheduler and is delivered on the main thread, tied to the fragment
 * lifecycle, and splits its result between both adapters.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.ProfitRankAdapter
import com.elmevex.royalq.circle.adapter.RankTopAdapter
import com.elmevex.royalq.dialog.ListPopupWindow
import com.elmevex.royalq.module.CircleRankBean
import com.elmevex.royalq.module.CircleRankWeek
import com.elmevex.royalq.widget.NoScrollGridView
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_profit_rank.*

/**
 * 圈子榜单
 */
class CircleRankFragment : BaseFragment() {
    // Wraps ProfitRankAdapter so the header view can sit above its rows; it is built once in init
    // and reused for every reload.
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null
    private var adapter: ProfitRankAdapter? = null
    private var headView: View? = null
    private var topAdapter: RankTopAdapter? = null
    // Ranking kind read from the arguments; "1" is the default, and "2" and "3" switch keys and
    // texts throughout.
    private var type: String = "1"
    private var headerHolder: HeaderHolder? = null
    // Index of the chosen popup entry. refreshRank treats 1 as month, 2 as week and anything else
    // as total.
    private var rankTime = 0
    private var timePopupWindow: ListPopupWindow? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_profit_rank
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // Falls back to "1" when the fragment has no arguments or the key is absent.
        type = arguments?.getString(EXTRA_TYPE) ?: "1"
        recycler_view.layoutManager = LinearLayoutManager(requireContext())
        adapter = ProfitRankAdapter(requireContext())
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        recycler_view.adapter = mLRecyclerViewAdapter

        // The header is inflated without a parent and handed to the wrapper adapter, so it scrolls
        // with the rows.
        headView = LayoutInflater.from(requireContext()).inflate(R.layout.header_profit_rank, null)
        headerHolder = HeaderHolder(headView!!)
        mLRecyclerViewAdapter!!.addHeaderView(headView)
        topAdapter = RankTopAdapter(requireContext())
        headerHolder!!.gv_rank.adapter = topAdapter

        // Paging and pull refresh are off because each request replaces the whole data set.
        recycler_view.setPullRefreshEnabled(false)
        recycler_view.setLoadMoreEnabled(false)
        // These entries are indexed by rankTime, and the rb_profit_rate branch later reuses entry
        // 0 to reset the title.
        val list = arrayListOf<String>()
        if (type == "1") {
            list.add(getString(R.string.rate_of_return))
            list.add(getString(R.string.rank_rate_month))
            list.add(getString(R.string.rank_rate_week))
            timePopupWindow = ListPopupWindow(requireContext(), list) {
                // Picking the entry already shown returns early, so no duplicate request is sent.
                if (it == rankTime) return@ListPopupWindow
                rankTime = it
                headerHolder?.tv_rank_title?.text = list[it]
                refreshRank()
            }
        } else {
            list.add(getString(R.string.rank_total))
            list.add(getString(R.string.rank_month))
            list.add(getString(R.string.rank_week))
            timePopupWindow = ListPopupWindow(requireContext(), list) {
                if (it == rankTime) return@ListPopupWindow
                rankTime = it
                headerHolder?.tv_rank_title?.text = list[it]
                refreshRank()
            }
        }

        // The user's language picks which banner image path is loaded for each type.
        val userLanguage = UserInfo.instance.userLanguage
        if (type == "3") {
            headerHolder?.tv_rank_title?.text = getString(R.string.total_sync_rank)
            headerHolder?.tv_rank_text?.text = getString(R.string.total_sync_rank_title)
            val url = "https://app.example/images/community/rq/$userLanguage.png"
            headerHolder?.let {
                Glide.with(requireContext())
                    .load(url)
                    .placeholder(R.drawable.ic_image_holder)
                    .into(it.iv_banner)
            }
            // Types "2" and "3" hide the radio group. rb_profit_rate's state still only matters
            // for type "1" because every request checks type == "1" first.
            headerHolder?.rg_profit?.visibility = View.GONE
        } else if (type == "2") {
            headerHolder?.tv_rank_title?.text = getString(R.string.total_hot_rank)
            headerHolder?.tv_rank_text?.text = getString(R.string.total_hot_rank_title)
            val url = "https://app.example/images/community/rd/$userLanguage.png"
            headerHolder?.let {
                Glide.with(requireContext())
                    .load(url)
                    .placeholder(R.drawable.ic_image_holder)
                    .into(it.iv_banner)
            }
            headerHolder?.rg_profit?.visibility = View.GONE
        } else {
            headerHolder?.tv_rank_title?.text = getString(R.string.total_profit_rank)
            headerHolder?.tv_rank_text?.text = getString(R.string.total_profit_rank_title)
            val url = "https://app.example/images/community/sy/$userLanguage.png"
            headerHolder?.let {
                Glide.with(requireContext())
                    .load(url)
                    .placeholder(R.drawable.ic_image_holder)
                    .into(it.iv_banner)
            }
            headerHolder?.rg_profit?.visibility = View.VISIBLE
            // Only type "1" gets this listener. Both branches reset rankTime to 0 and reload the
            // total ranking with the key that matches the new button.
            headerHolder?.rg_profit?.setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.rb_profit -> {
                        //总收益
                        headerHolder?.tv_rank_title?.isEnabled = false
                        headerHolder?.tv_rank_title?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            null
                        )
                        headerHolder?.tv_rank_title?.text = getString(R.string.total_profit_rank)
                        rankTime = 0
                        circleRankTotal(type)
                    }
                    R.id.rb_profit_rate -> {
                        headerHolder?.tv_rank_title?.isEnabled = true
                        headerHolder?.tv_rank_title?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_down),
                            null
                        )
                        // The title goes back to the first popup entry so the text agrees with
                        // rankTime 0.
                        headerHolder?.tv_rank_title?.text = list[0]
                        rankTime = 0
                        circleRankTotal(type)
                    }
                }
            }
        }
        // Tapping the title shows the popup under it, shifted 10dp sideways.
        headerHolder?.tv_rank_title?.setOnClickListener {
            timePopupWindow?.showAsDropDown(it, SizeUtils.dp2px(10f), 0, 0)
        }
        // The first load always uses the total ranking, whatever rankTime will later hold.
        circleRankTotal(type)
    }

    // Chooses the request from rankTime and the server key from type. For example, type "2" with
    // rankTime 2 calls circleRankWeek("2", "group_join"), and type "3" with rankTime 1 calls
    // circleRankMonth("3", "group_sync_rank"). Type "1" sends "star_profit_rate" for both month
    // and week.
    private fun refreshRank() {
        if (rankTime == 1) {
            var type1 = "star_profit_rate"
            if (type == "2") type1 = "group_join_rank"
            else if (type == "3") type1 = "group_sync_rank"
            circleRankMonth(type, type1)
        } else if (rankTime == 2) {
            var type1 = "star_profit_rate"
            if (type == "2") type1 = "group_join"
            else if (type == "3") type1 = "sync_num"
            circleRankWeek(type, type1)
        } else circleRankTotal(type)
    }

    // type1 is both the server key and the display key given to the adapters. For example, type
    // "1" with the rate button checked sends "4", while type "2" sends "2" unchanged.
    private fun circleRankTotal(type: String) {
        var type1 = type
        if (type == "1" && headerHolder?.rb_profit_rate?.isChecked == true) {
            type1 = "4"
        }
        showLoadingDialog()
        HttpManager.apiService.circleRankTotal(
            type1
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<List<CircleRankBean>>() {
                // Indices 0 to 2 go to the header grid and the rest go to the list. Seven results
                // give three top and four bottom entries. A null result gives both adapters empty
                // lists, which replaces the previous data.
                override fun onSuccess(t: List<CircleRankBean>?) {
                    val topList = mutableListOf<CircleRankBean>()
                    val bottomList = mutableListOf<CircleRankBean>()
                    t?.forEachIndexed { index, circleRankBean ->
                        if (index <= 2) topList.add(circleRankBean)
                        else bottomList.add(circleRankBean)
                    }
                    topAdapter?.setData(type1, topList)
                    adapter?.setData(type1, bottomList)
                }
            })
    }

    // type1 is only the server key here, and type2 is the display key passed to the adapters. Each
    // CircleRankWeek is turned into a CircleRankBean so both adapters can use the same shape as
    // the total ranking.
    private fun circleRankWeek(type: String, type1: String) {
        var type2 = type
        if (type == "1" && headerHolder?.rb_profit_rate?.isChecked == true) {
            type2 = "4"
        }
        showLoadingDialog()
        HttpManager.apiService.circleRankWeek(
            type1
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<CircleRankWeek>() {
                override fun onSuccess(
                    t: List<CircleRankWeek>?,
                    total: Int
                ) {
                    val topList = mutableListOf<CircleRankBean>()
                    val bottomList = mutableListOf<CircleRankBean>()
                    // The id, pictures and status come from the first group, or are null when
                    // groups is empty. The name comes from the first group's name only for type
                    // "2", and falls back to nickname when there is no group or its name is null.
                    // The other types always use nickname.
                    t?.forEachIndexed { index, circleRankBean ->
                        val circleRankBean1 =
                            CircleRankBean(
                                circleRankBean.amount,
                                circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.id?.toString(),
                                if (type == "2") circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.name
                                        ?: circleRankBean.nickname else circleRankBean.nickname,
                                circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.pictures,
                                circleRankBean.userId,
                                circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.status
                            )
                        // The split is the same as in circleRankTotal: the first three go to the
                        // grid and the rest go below.
                        if (index <= 2) topList.add(circleRankBean1)
                        else bottomList.add(circleRankBean1)
                    }
                    // The adapters get type2 rather than the server key, so their display follows
                    // the ranking kind and not the request parameter.
                    topAdapter?.setData(type2, topList)
                    adapter?.setData(type2, bottomList)
                }
            })
    }

    // Works like circleRankWeek but calls the month endpoint. The conversion from CircleRankWeek
    // to CircleRankBean and the top-three split are the same.
    private fun circleRankMonth(type: String, type1: String) {
        var type2 = type
        if (type == "1" && headerHolder?.rb_profit_rate?.isChecked == true) {
            type2 = "4"
        }
        showLoadingDialog()
        HttpManager.apiService.circleRankMonth(
            type1
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<CircleRankWeek>() {
                override fun onSuccess(
                    t: List<CircleRankWeek>?,
                    total: Int
                ) {
                    val topList = mutableListOf<CircleRankBean>()
                    val bottomList = mutableListOf<CircleRankBean>()
                    // As with the week results, group fields come from the first group when there
                    // is one, and type "2" prefers the group name over nickname.
                    t?.forEachIndexed { index, circleRankBean ->
                        val circleRankBean1 =
                            CircleRankBean(
                                circleRankBean.amount,
                                circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.id?.toString(),
                                if (type == "2") circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.name
                                        ?: circleRankBean.nickname else circleRankBean.nickname,
                                circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.pictures,
                                circleRankBean.userId,
                                circleRankBean.groups.takeIf { it.isNotEmpty() }
                                    ?.get(0)?.status
                            )
                        if (index <= 2) topList.add(circleRankBean1)
                        else bottomList.add(circleRankBean1)
                    }
                    topAdapter?.setData(type2, topList)
                    adapter?.setData(type2, bottomList)
                }
            })
    }

    companion object {
        const val EXTRA_TYPE = "extra_type"

        /**
         * Stores the type in the arguments Bundle, where init reads it back with "1" as the
         * fallback.
         */
        fun newInstance(type: String): CircleRankFragment {
            val fragment = CircleRankFragment()
            val args = Bundle()
            args.putString(EXTRA_TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }

    // Holds the header's views, found once by id. It is an inner class, and rb_profit needs no
    // field because the radio listener matches it by id.
    inner class HeaderHolder(view: View) {
        val iv_banner: ImageView = view.findViewById(R.id.iv_banner)
        val tv_rank_title: TextView = view.findViewById(R.id.tv_rank_title)
        val tv_rank_text: TextView = view.findViewById(R.id.tv_rank_text)
        val gv_rank: NoScrollGridView = view.findViewById(R.id.gv_rank)
        val rg_profit: RadioGroup = view.findViewById(R.id.rg_profit)
        val rb_profit_rate: RadioButton = view.findViewById(R.id.rb_profit_rate)
    }
}
