/*
 * Shows a membership activation screen that switches between a not-yet-activated layout and an
 * activated layout, driven by the cached activate flag. init reads membership validity from
 * UserInfo, builds the page carousel with its dot indicator, then fills the status texts. Tapping
 * confirm either moves the hosting RequiredActivity on or runs activeOrRenew. activeOrRenew
 * requires a set country and, where the region demands it, verified identity, then asks the user
 * to confirm the inviter before calling the activate API. A country picked in LocationActivity
 * comes back through onActivityResult and is saved by usersSetting, and a successful activation
 * flips the flag, redraws the screen and tells the host activity.
 */
package com.elmevex.royalq.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.CompositePageTransformer
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

import com.google.gson.JsonObject
import com.maning.imagebrowserlibrary.utils.FastClickUtils
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.dialog.RealNameAuthDialog
import com.elmevex.royalq.home.adapter.ActivatePageAdapter
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.member.LocationActivity
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.ScaleAlphaPageTransformer
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TextViewLinkClickListener

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseFragment
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Locale

class ActivateFragment : BaseFragment() {
    /**
     * Cached membership state: it picks which branch refreshActivateStatus draws and what the
     * confirm button does, and it is re-read from UserInfo only in init and refreshActivate.
     */
    private var activate: Boolean = false
    /**
     * Stays null until initViewPager runs, so refreshActivateStatus's notify call does nothing
     * before then.
     */
    private var activatePageAdapter: ActivatePageAdapter? = null
    /**
     * Lazily built on first use and formats dates as year-month-day, e.g. 2024-03-09, with
     * Locale.ROOT so the digits do not vary with the device language.
     */
    private val sdf: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    }
    override fun getLayoutId(): Int {
        return R.layout.fragment_activate
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // A missing user bean counts as not activated.
        activate = UserInfo.getInstance().getUserBean()?.isMembershipValid()?:false
        // The carousel must be built before refreshActivateStatus so that the adapter exists when
        // it is notified.
        initViewPager()
        refreshActivateStatus()

        view?.findViewById<ImageView>(R.id.iv_doubt)?.setOnClickListener {
            val intent = Intent(mContext, WebActivity::class.java)
            intent.putExtra("extra_url", "https://news.example/#/articles/4866")
            startActivity(intent)
        }

        view?.findViewById<TextView>(R.id.tv_confirm)?.setOnClickListener {
            // Drops taps that the utility judges too close together, so one tap cannot open two
            // dialogs or send two requests.
            if (FastClickUtils.isFastClick())return@setOnClickListener
            if (activate) {
                (activity as? RequiredActivity)?.nextStep()
            }else{
                activeOrRenew()
            }
        }
    }

    /**
     * Runs checks in a fixed order, and each failed check shows its own prompt and stops: country
     * first, then identity verification, then inviter confirmation, and only then the API call.
     */
    internal fun activeOrRenew() {
        //location no set
        val country = UserInfo.getInstance().getUserBean()?.getProps()?.country ?: 0
        // A country of 0 also results when the user bean or its props are missing, because of the
        // elvis default.
        if (country == 0) {
            showAlertDialog(getString(R.string.location_noset_tips)) { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                //跳转设置location
                startActivityForResult(
                    Intent(
                        requireContext(),
                        LocationActivity::class.java
                    ), REQUEST_CODE_LOCATION
                )
            }
            // Activation resumes only after a country is chosen and saved through onActivityResult
            // and usersSetting.
            return
        }
        //realname auth
        val locationBean = SystemCenter.getInstance().locationList?.find {
            // If the location list is null or holds no matching id, locationBean is null and the
            // identity check below is skipped.
            it.id== UserInfo.getInstance().getUserBean()?.getProps()?.country
        }
        // A nonzero certification on the region means identity must be verified, and only a
        // verified value of exactly 1 passes.
        if(locationBean != null && locationBean.certification != 0 && UserInfo.getInstance().getUserBean()?.certification_verified != 1){
            RealNameAuthDialog(requireContext()).show()
            return
        }
        // Renders as "nickname (code)"; with no user bean, both parts become the text null.
        val inviter = "${UserInfo.getInstance().getUserBean()?.invite_nickname} (${UserInfo.getInstance().getUserBean()?.invite_code})"
        val tips = String.format(getString(R.string.inviter_check_tips), inviter)
        showAlertDialog(tips) { dialog: DialogInterface, which: Int ->
            dialog.dismiss()
            activate()
        }
    }

    /**
     * Builds a two-button dialog: Cancel only closes it, and Confirm runs the given listener.
     */
    private fun showAlertDialog(m:String,listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(requireContext())
            .setMessage(m)
            .setNegativeButton(
                getString(R.string.cancel),
                null
            )
            .setPositiveButton(
                getString(R.string.confirm),
                listener
            )
            .show()
    }

    /**
     * Redraws every status view from the activate flag, so it must be called again whenever that
     * flag changes.
     */
    private fun refreshActivateStatus(){
        activatePageAdapter?.notifyDataSetChanged()
        if(activate){
            view?.findViewById<AppCompatTextView>(R.id.tv_activate_title)?.text = getString(R.string.activate_complete)
            view?.findViewById<AppCompatTextView>(R.id.tv_activate_desc)?.apply {
                val expireAt = UserInfo.getInstance().getUserBean()?.expireAt
                // expireAt is formatted with sdf; without it, the line shows only the label and a
                // colon.
                text = if(expireAt!=null){
                    "${getString(R.string.next_billing_date)}: ${sdf.format(expireAt)}"
                }else{
                    "${getString(R.string.next_billing_date)}:"
                }
            }
            view?.findViewById<ImageView>(R.id.iv_activate_icon)?.setImageResource(R.drawable.ic_activate_complete)
            view?.findViewById<LinearLayout>(R.id.layout_activate)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.layout_completed)?.visibility = View.VISIBLE

            view?.findViewById<TextView>(R.id.tv_unlock_features)?.text = getString(R.string.activate_features)+":"
            // The trailing asterisk on each feature line ties it to the footnote set on
            // tv_connect_trade.
            view?.findViewById<TextView>(R.id.tv_features_trade)?.text = getString(R.string.activate_benefits_desc)+" *"
            view?.findViewById<TextView>(R.id.tv_features_sync)?.text = getString(R.string.sync_benefits_desc)+" *"
            view?.findViewById<TextView>(R.id.tv_connect_trade)?.text = "* "+getString(R.string.start_trade_limit)
            view?.findViewById<TextView>(R.id.tv_confirm)?.text = getString(R.string.next_step)

        }else{
            view?.findViewById<AppCompatTextView>(R.id.tv_activate_title)?.text = getString(R.string.subscribe_activate)
            view?.findViewById<AppCompatTextView>(R.id.tv_activate_desc)?.text = getString(R.string.subscribe_activate_desc)
            view?.findViewById<ImageView>(R.id.iv_activate_icon)?.setImageResource(R.drawable.ic_subscribe_activate)
            view?.findViewById<LinearLayout>(R.id.layout_activate)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.layout_completed)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.tv_confirm)?.text = getString(R.string.activate)
            // The agreement URL is inserted into the string resource as a format argument, and the
            // result is parsed as HTML so that it shows as a link.
            view?.findViewById<TextView>(R.id.activation_agreement)?.text = HtmlCompat.fromHtml(getString(R.string.activate_agreement,"https://news.example/#/articles/2721"),HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Link taps are routed to WebActivity with the tapped URL, rather than to the default
            // link handler.
            view?.findViewById<TextView>(R.id.activation_agreement)?.movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
                override fun onLinkClicked(link: String) {
                    val intent = Intent(mContext, WebActivity::class.java)
                    intent.putExtra("extra_url", link)
                    startActivity(intent)
                }
            })
            val fee = SystemCenter.getInstance().activeFee
            // Falls back to 120 when the configured fee is null or empty, e.g. an empty activeFee
            // shows "120 USDT".
            val activeFee = if(fee.isNullOrEmpty()) "120" else SystemCenter.getInstance().activeFee
            view?.findViewById<TextView>(R.id.tv_annual_fee)?.text = "$activeFee USDT"
            val inviter = "${UserInfo.getInstance().getUserBean()?.invite_nickname} (${UserInfo.getInstance().getUserBean()?.invite_code})"
            view?.findViewById<TextView>(R.id.tv_inviter)?.text = getString(R.string.inviter)+": $inviter"
        }
    }

    private fun initViewPager(){
        // ViewPager2 keeps its pages in an internal RecyclerView as child 0. The non-null
        // assertion requires the layout to be inflated before init runs.
        val childAt: View? = view?.findViewById<ViewPager2>(R.id.viewpager)!!.getChildAt(0)
        val recyclerView = childAt as RecyclerView?
        recyclerView?.setPadding(SizeUtils.dp2px(20f),0, SizeUtils.dp2px(20f), 0)
        // Turning off clip-to-padding with the 20dp side padding lets parts of the neighbouring
        // pages show at both edges.
        recyclerView?.setClipToPadding(false)
        // Applies the 11dp page margin and the scale-alpha effect together on each page scroll.
        val compositePageTransformer = CompositePageTransformer().apply {
            addTransformer(MarginPageTransformer(SizeUtils.dp2px(11f)))
            val scaleAlphaPageTransformer = ScaleAlphaPageTransformer()
            scaleAlphaPageTransformer.setType(true, false)
            addTransformer(scaleAlphaPageTransformer)
        }
        view?.findViewById<ViewPager2>(R.id.viewpager)?.setPageTransformer(compositePageTransformer)
        // The adapter receives the activate flag once, here at construction.
        activatePageAdapter = ActivatePageAdapter(requireContext(), activate)
        view?.findViewById<ViewPager2>(R.id.viewpager)?.adapter = activatePageAdapter
        view?.findViewById<ViewPager2>(R.id.viewpager)?.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Recolours every indicator dot, highlighting only the one whose index equals the
                // selected page; if a position has no dot, all dots stay white.
                val count: Int = view?.findViewById<LinearLayout>(R.id.layout_page_indicator)!!.childCount
                if (count > 0) {
                    for (i in 0 until count) {
                        val v: View? = view?.findViewById<LinearLayout>(R.id.layout_page_indicator)!!.getChildAt(i)
                        if (i == position) {
                            (v as ImageView).setImageResource(R.drawable.bg_dot_rect_4_ffbb3d_shape)
                        } else {
                            (v as ImageView).setImageResource(R.drawable.bg_dot_4_white_shape)
                        }
                    }
                }
            }
        })
        // Clears old dots so that a repeated call does not add a second set.
        view?.findViewById<LinearLayout>(R.id.layout_page_indicator)?.removeAllViews()
        // Layout for the last dot, which has no end margin, so the row carries no trailing gap.
        val justOne: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val dotMargin: Int = SizeUtils.dp2px(4f)
        layoutParams.setMarginEnd(dotMargin)

        // Always builds four dots, and the dot at the pager's current item starts highlighted. For
        // example, with currentItem 0, dot 0 is highlighted and dots 1 to 3 are white.
        for (i in 0 until 4) {
            val imageView = ImageView(requireContext())
            if (i == view?.findViewById<ViewPager2>(R.id.viewpager)!!.currentItem) {
                imageView.setImageResource(R.drawable.bg_dot_rect_4_ffbb3d_shape)
            } else {
                imageView.setImageResource(R.drawable.bg_dot_4_white_shape)
            }
            if (i < 3) {
                imageView.layoutParams = layoutParams
            } else {
                imageView.layoutParams = justOne
            }
            view?.findViewById<LinearLayout>(R.id.layout_page_indicator)?.addView(imageView)
        }

    }

    /**
     * The code defaults to null, and the only call here passes none.
     */
    private fun activate(code:String?=null) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("activateCode",code)
        // The button stays disabled while the request is pending, so a second activation cannot be
        // sent; doFinally turns it back on.
        view?.findViewById<TextView>(R.id.tv_confirm)?.setEnabled(false)
        // The request runs on the IO scheduler, its result is handled on the main thread, and it
        // is bound to the fragment's lifecycle.
        HttpManager.getApiService().activate(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally{
                // doFinally runs after success or error, so the button and the loading dialog are
                // always restored.
                view?.findViewById<TextView>(R.id.tv_confirm)?.setEnabled(true)
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(requireContext(),getString(R.string.activate_success))
                    // Local state is updated first and the level-change event is posted next; then
                    // the flag is set and the screen is redrawn.
                    UserInfo.getInstance().updateLocalActivateLevel()
                    val rxBus = RxBusBean(BusConstants.BUS_UPDATE_LEVEL)
                    RxBus.getInstance().post(rxBus)
                    activate = true
                    refreshActivateStatus()
                    (activity as? RequiredActivity)?.refreshActivate(activate)
                }
            })
    }

    /**
     * For outside callers: re-reads membership from UserInfo instead of trusting the cached flag,
     * then redraws.
     */
    fun refreshActivate() {
        activate = UserInfo.getInstance().getUserBean()?.isMembershipValid() ?: false
        refreshActivateStatus()
    }

    /**
     * Saves the chosen country's id on the server, and the observer carries on from there.
     */
    private fun usersSetting(bean:LocationBean) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("country", bean.id)
        MemberHttpManager.getApiService().usersSetting(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            // keeps the saved country locally, then continues activation
            .subscribe(UsersSettingObserver(bean, this))
    }
    companion object{
        /**
         * Tags the LocationActivity launch in activeOrRenew so that onActivityResult can recognise
         * its result.
         */
        private const val REQUEST_CODE_LOCATION = 101
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, missing data or another request code is ignored, which leaves the user
        // at the country prompt step.
        if(resultCode == Activity.RESULT_OK){
            if(data!= null){
                if(requestCode == REQUEST_CODE_LOCATION){
                    // A missing extra gives null, and then nothing is saved.
                    val bean = data.getSerializableExtra("extra_bean") as LocationBean?
                    bean?.apply {
                        usersSetting(this)
                    }
                }
            }
        }
    }
}
