/*
 * Shows a circle's profile to a user who has not joined it yet and lets them apply to join. Either
 * start overload launches it: with a full GroupBean the page renders at once, while with only an
 * id it first fetches the group and sends members or the owner straight to CircleHomeActivity.
 * Both paths set the shared groupBean field and then call refreshGroup, which fills the header,
 * chooses the apply or waiting state from joinStatus and then loads the article list. Joining
 * posts the group id, then either shows the waiting state or opens the circle home, depending on
 * memExamine.
 */
package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.circle.adapter.ArticlePreviewAdapter
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.widget.LNestedScrollView

import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.NoScrollLinearManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_circle_join.*

import java.util.Date

class CircleJoinActivity:BaseSwipeActivity() {

    private var id: String? = null
    private var groupBean: GroupBean? = null
    private var adapter:ArticlePreviewAdapter? = null
    /**
     * Articles shown by the adapter; created on the first article response and cleared whenever a
     * response arrives with offset 0.
     */
    private var mList:MutableList<CircleArticleBean>? = null
    /**
     * Paging values passed to articleList; while offset is 0 each response replaces the list
     * instead of appending to it.
     */
    private var offset:Int = 0
    private var limit:Int = 20
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Only one of these extras is set, depending on which start overload was used, so the
        // other is null.
        id = intent?.getStringExtra(EXTRA_ID)
        groupBean = intent?.getSerializableExtra(EXTRA_BEAN) as GroupBean?

        recycler_view.layoutManager = NoScrollLinearManager(this)
        adapter = ArticlePreviewAdapter(this)
        recycler_view.adapter = adapter
        // Swaps the short profile for the full one and back, and switches the button label to
        // match.
        tv_click_expand.setOnClickListener {
            if(tv_profile_more.visibility == View.GONE){
                tv_profile_more.visibility = View.VISIBLE
                tv_profile.visibility = View.GONE
                tv_click_expand.text = resources.getString(R.string.click_close)
            }else{
                tv_profile_more.visibility = View.GONE
                tv_profile.visibility = View.VISIBLE
                tv_click_expand.text = resources.getString(R.string.click_expand)
            }

        }

        // Show the group name in the title bar once the header has scrolled away
        scrollView.setOnScrollListener(object : LNestedScrollView.OnScrollListener {
            override fun onOverScrolled(scrollY: Int) {
                // 30dp in pixels; past it the title shows the group name. The emptiness checks
                // mean the title is written only when crossing the threshold, not on every scroll
                // event.
                val top = SizeUtils.dp2px(30f)
                if (scrollY >= top) {
                    if (title_bar.title.isNullOrEmpty()) {
                        title_bar.title = groupBean?.name ?:""
                    }
                } else {
                    if (!title_bar.title.isNullOrEmpty()) {
                        title_bar.title = ""
                    }
                }
            }
        })

        tv_apply.setOnClickListener {
            if(groupBean == null){
                return@setOnClickListener
            }

            // Disabled so repeated taps cannot send several join requests; joinGroup's doFinally
            // enables it again.
            tv_apply.isEnabled = false
            joinGroup(groupBean!!.id)
        }
        // With a bean from the intent the page renders immediately; otherwise the data area stays
        // hidden until groupInfo has loaded the group.
        if(groupBean != null){
            ll_data.visibility = View.VISIBLE
            refreshGroup()
        }else{
            ll_data.visibility = View.GONE
            groupInfo()
        }


    }

    private fun groupInfo(){
        showLoadingDialog()
        HttpManager.getApiService()
            .groupDetail(0, 1, id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<GroupBean>() {
                override fun onSuccess(t: List<GroupBean>?, total: Int) {
                    // An empty result leaves groupBean null, so refreshGroup shows the empty view
                    // while ll_data stays hidden.
                    if(t.isNullOrEmpty()){
                        groupBean = null
                        refreshGroup()
                    }else{
                        // Members and the owner go straight to the circle home page
                        if(t[0].joinStatus?.lowercase() == "join" || t[0].userId== UserInfo.getInstance().userBean?.id ){
                            CircleHomeActivity.start(this@CircleJoinActivity,this@CircleJoinActivity.id)
                            finish()
                            return
                        }
                        groupBean = t[0]
                        ll_data.visibility = View.VISIBLE
                        refreshGroup()
                    }
                }

            })
    }

    private fun refreshGroup(){
        if(groupBean != null){
            // Local copy so the fields below can be read without repeated null checks on the
            // mutable property.
            val groupBean = this.groupBean!!
            if(groupBean.pictures.isNullOrEmpty()){
                AppUtil.loadCornerImage(this,
                    R.drawable.ic_default_head,
                    SizeUtils.dp2px(5f) , iv_icon)
            }else{
                // The icon URL is built from the first entry of pictures only.
                AppUtil.loadCornerImage(this,
                    "https://api.circle.example/sso/image/${groupBean.pictures!![0]}",
                    SizeUtils.dp2px(5f),iv_icon)
            }
            tv_name.text = groupBean.name
            tv_id.text = "ID:${groupBean.id}"
            tv_profile.text = groupBean.info ?: ""
            tv_profile_more.text = groupBean.info ?: ""
            tv_article_num.text = groupBean.articleNum
            tv_member_num.text = groupBean.memberNum
            // Offer the expand button only when the short profile is ellipsized
            tv_profile.post {
                var count = 0
                try {
                    count = tv_profile.layout.getEllipsisCount(tv_profile.lineCount - 1)
                    count = tv_profile.layout.getEllipsisCount(tv_profile.lineCount - 1)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                if (count > 0) {
                    tv_click_expand.visibility = View.VISIBLE
                }
            }
            AppUtil.loadHeadImage(this, groupBean.userId, civ_head_admin)
            tv_admin_name.text = groupBean.nickname

            val nowDate = Date().time
            // createdAt is taken as epoch milliseconds; integer division rounds down to whole
            // days, e.g. a difference of 90,000,000 ms gives 1. The divisor 86,400,000 fits in an
            // Int.
            val betweenDays: Long = (nowDate - groupBean.createdAt) / (1000 * 3600 * 24)
            tv_create_at.text = String.format(resources.getString(R.string.create_day),betweenDays.toString())

            // "apply" (exact case) means a pending application, so only the waiting label shows.
            // "nonew" (any case) shows a disabled button with its own text, and every other status
            // enables the apply button.
            if(groupBean.joinStatus == "apply"){
                tv_waiting.visibility = View.VISIBLE
                tv_apply.visibility = View.GONE
            }else{
                if(groupBean.joinStatus?.lowercase() == "nonew"){
                    tv_waiting.visibility = View.GONE
                    tv_apply.visibility = View.VISIBLE
                    tv_apply.text = resources.getString(R.string.circle_no_new)
                    tv_apply.isEnabled = false
                }else{
                    tv_waiting.visibility = View.GONE
                    tv_apply.visibility = View.VISIBLE
                    tv_apply.text = resources.getString(R.string.apply_join)
                    tv_apply.isEnabled = true
                }

            }

            // Articles are requested only once the header has been filled from a non-null group.
            articleList(groupBean.id)


        }else{
            recycler_view.visibility = View.GONE
            empty_view.visibility = View.VISIBLE
        }
    }

    private fun articleList(gid:String){
        showLoadingDialog()
        HttpManager.getApiService()
            .articleList(offset,limit,gid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<CircleArticleBean>(){
                override fun onSuccess(t: List<CircleArticleBean>?, total: Int) {
                    if(mList == null){
                        mList = mutableListOf()
                    }
                    // Clearing before adding makes an offset-0 response replace earlier results
                    // instead of duplicating them.
                    if(offset == 0){
                        mList!!.clear()
                    }
                    if(!t.isNullOrEmpty()){
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)

                    // Visibility follows the accumulated list rather than this response, so an
                    // empty page after earlier results still shows the list.
                    if (mList.isNullOrEmpty()) {
                        recycler_view.visibility = View.GONE
                        empty_view.visibility = View.VISIBLE
                    } else {
                        recycler_view.visibility = View.VISIBLE
                        empty_view.visibility = View.GONE
                    }
                }

                // Any failure hides the list and shows the empty view, whatever was loaded before.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    recycler_view.visibility = View.GONE
                    empty_view.visibility = View.VISIBLE
                }
            })
    }

    private fun joinGroup(gid:String){
        showLoadingDialog()
        val obj = JsonObject()
        // The id is sent as a JSON number, so gid must contain only digits for toLong to succeed.
        obj.addProperty("gid", gid.toLong())
        HttpManager.getApiService()
            .joinGroup(obj)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                tv_apply.isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>(){
                override fun onSuccess(t: JsonObject) {
                    // Circles that review new members leave the user waiting for approval
                    if(groupBean?.memExamine == true){
                        tv_apply.visibility = View.GONE
                        tv_waiting.visibility = View.VISIBLE
                    }else{
                        CircleHomeActivity.start(this@CircleJoinActivity,gid)
                        finish()
                    }



                }

            })
    }

    override fun getLayoutId(): Int = R.layout.activity_circle_join

    companion object{
        private const val EXTRA_BEAN = "extra_bean"
        private const val EXTRA_ID = "extra_id"

        /**
         * Passes the whole group, so the page skips the detail request and renders from this bean.
         */
        fun start(context: Context, bean: GroupBean) {
            val i = Intent(context, CircleJoinActivity::class.java)
            i.putExtra(EXTRA_BEAN, bean)
            context.startActivity(i)
        }

        /**
         * Passes only the id; the page fetches the group and may redirect to CircleHomeActivity if
         * the user already belongs to it.
         */
        fun start(context: Context, id: String?) {
            val i = Intent(context, CircleJoinActivity::class.java)
            i.putExtra(EXTRA_ID, id)
            context.startActivity(i)
        }
    }

}
