/*
 * Shows a bill screen with several parts: today's and total profit (which can be masked and
 * converted to another currency), a three-tab pager of bill fragments, an invite QR code, and a
 * share action that saves a snapshot of the share layout to the media store. init wires all of
 * these together. The invite code and then the invite host are read from caches, or fetched in
 * that order, before refreshQrcode draws the code and passes it to the count fragment. The
 * selected state of tv_today_profit is the shared show/hide flag read by refreshTodayProfit and
 * getCurrencyRate. The profit strings cached by refreshTodayProfit are reused when toggling, when
 * the rate arrives and when the detail screen opens.
 */
package com.elmevex.royalq.transaction

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayoutMediator
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.alibaba.fastjson.JSONObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.InviteCodeBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.util.SystemCenter
import com.uuzuche.lib_zxing.activity.CodeUtils

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.baselib.util.StatusBarUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

class BillActivity : BaseSwipeActivity() {

    companion object{
        /**
         * Request code for the share chooser; onActivityResult matches it to delete the temporary
         * snapshot.
         */
        const val CODE_SHARE = 100
    }

    /**
     * Media store URI of the last shared snapshot, kept so it can be deleted after the chooser
     * returns.
     */
    private var shareUri: Uri? = null

    private var mFragments: ArrayList<Fragment>? = null
    private var mBillCountFragment: BillCountFragment? = null
    private var mBillAnalyzeFragment: BillAnalyzeFragment? = null
    private var mBillSymbolFragment : BillSymbolFragment ?= null

    /**
     * Last amounts passed to refreshTodayProfit; they stay null until the first call, which is why
     * the toggle falls back to "0".
     */
    var todayProfit : String ?= null
    var totalProfit : String ?= null
    override fun getLayoutId() = R.layout.activity_bill

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        val statusBar = findViewById<View>(R.id.status_bar1)
        statusBar?.layoutParams?.height = StatusBarUtils.getStatusBarHeight(this)
        // A cached invite code skips the code request and goes straight to resolving the host;
        // otherwise inviteCode() fetches the code and continues the same chain.
        if (!UserInfo.getInstance().inviteCode.isNullOrEmpty()) {
            inviteCode = UserInfo.getInstance().inviteCode
            refreshInviteCode()
        } else {
            inviteCode()
        }
        findViewById<TitleBar>(R.id.title_bar).setOnRightIconClickListener(object :
            TitleBar.OnRightIconClickListener {
            override fun onRightIconClick() {
                // Ignores rapid repeated taps, so one tap produces at most one snapshot and one
                // chooser.
                if(OtherUtils.isFastClick()) return
                // The slogan row is made visible only around buildDrawingCache and is set back to
                // INVISIBLE before the cached bitmap is read.
                findViewById<LinearLayout>(R.id.ll_share_slogan).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.ll_share).buildDrawingCache()
                findViewById<LinearLayout>(R.id.ll_share_slogan).visibility = View.INVISIBLE
                val bitmap = findViewById<RelativeLayout>(R.id.ll_share).getDrawingCache()
                // A null drawing cache ends the share with no feedback.
                if (bitmap == null) {
                    return
                }
                try {
                    // The snapshot goes into the shared media store, with a millisecond timestamp
                    // used as both title and description; a failure here or in starting the
                    // chooser is only printed.
                    var uri = Uri.parse(
                        MediaStore.Images.Media.insertImage(
                            contentResolver,
                            bitmap,
                            System.currentTimeMillis().toString() + ".jpg",
                            System.currentTimeMillis().toString() + ".jpg"
                        )
                    )
                    // Stored before the chooser starts, so onActivityResult can remove this image
                    // whatever result the chooser returns.
                    shareUri = uri
                    val intent = Intent()
                    intent.action = Intent.ACTION_SEND
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.type = "image/*"
                    val intent4 = Intent.createChooser(intent, getString(R.string.share))
                    startActivityForResult(intent4, CODE_SHARE)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        mFragments = ArrayList<Fragment>()
        // FragmentStateAdapter tags its fragments "f" plus the item id, which defaults to the
        // position, so after recreation the restored first page is reused and mBillCountFragment
        // points at the instance that refreshQrcode updates; the other two are always new.
        mBillCountFragment = supportFragmentManager.findFragmentByTag("f0") as? BillCountFragment ?: BillCountFragment()
        mBillAnalyzeFragment = BillAnalyzeFragment()
        mBillSymbolFragment = BillSymbolFragment()
        mFragments?.add(mBillCountFragment!!)
        mFragments?.add(mBillAnalyzeFragment!!)
        mFragments?.add(mBillSymbolFragment!!)

        // 选项卡标题
        val tabTitles: MutableList<String> = ArrayList()
        tabTitles.add(getString(R.string.history_record))
        tabTitles.add(getString(R.string.profit_anzlyze))
        tabTitles.add(getString(R.string.symbol_profit))
        // 使用ViewPager顶部的滑动选项
        val pager = findViewById<ViewPager2>(R.id.vp_bill)
        // createFragment returns the prebuilt instances by position (0 count, 1 analyze, 2
        // symbol), in the same order as tabTitles.
        pager.setAdapter(object : FragmentStateAdapter(supportFragmentManager, lifecycle) {
            override fun getItemCount(): Int {
                return mFragments!!.size
            }

            override fun createFragment(position: Int): Fragment {
                return mFragments!![position]
            }
        })
        // With three fragments the limit is 2, so every page stays loaded alongside the current
        // one.
        findViewById<ViewPager2>(R.id.vp_bill).offscreenPageLimit = mFragments!!.size - 1
        TabLayoutMediator(
            findViewById(R.id.tab_layout), findViewById(R.id.vp_bill),
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.text = tabTitles[position]
            }
        ).attach()
        findViewById<LinearLayout>(R.id.ll_today).setOnClickListener {
            // Formats the current time as a GMT+8 calendar date, then parses that string in the
            // device's default zone, giving local midnight of the GMT+8 date; for example, 23:30
            // UTC on the 1st becomes the 2nd.
            var timestamp = System.currentTimeMillis()
            var sdf= SimpleDateFormat("yyyy/MM/dd")
            sdf.timeZone=TimeZone.getTimeZone("GMT+08:00")
            val date = sdf.format(timestamp)
            var dateDe= SimpleDateFormat("yyyy/MM/dd").parse(date)
            BillDetailActivity.start(this,dateDe?.time,todayProfit,totalProfit,inviteHost,inviteCode)
        }
        // Selected means amounts are shown; any stored profitEyes other than "close", including no
        // value, starts in the shown state.
        findViewById<AppCompatTextView>(R.id.tv_today_profit).isSelected = UserInfo.getInstance().userBean?.props?.info?.get("profitEyes") != "close"
        findViewById<AppCompatTextView>(R.id.tv_today_profit).setOnClickListener{
            if(OtherUtils.isFastClick()) return@setOnClickListener
            // The new state is the opposite of the stored profile value, not of the view; the
            // profile changes only when infoSetting succeeds.
            val eyes = if(UserInfo.getInstance().userBean?.props?.info?.get("profitEyes") == "close") "open" else "close"
            findViewById<AppCompatTextView>(R.id.tv_today_profit).isSelected = eyes == "open"
            // Redraws the cached amounts under the new flag, using "0" for any amount not yet
            // received.
            refreshTodayProfit(todayProfit ?: "0",totalProfit ?: "0")

            infoSetting(eyes)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for any result code, including a cancelled chooser, so the snapshot is removed even
        // when nothing was shared; delete failures are only printed.
        if (requestCode == CODE_SHARE && shareUri != null ) {
            try {
                contentResolver.delete(shareUri!!, null, null);
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Caches both amounts and renders them according to the tv_today_profit flag; converted lines
     * come from the cached rate or, when none is cached, from the asynchronous getCurrencyRate.
     */
    fun refreshTodayProfit(todayProfit:String,totalProfit:String){
        this.todayProfit = todayProfit
        this.totalProfit = totalProfit

        // The hidden state masks all four text views with eight asterisks and keeps the converted
        // lines visible.
        if(!findViewById<AppCompatTextView>(R.id.tv_today_profit).isSelected){
            findViewById<AppCompatTextView>(R.id.tv_today_profit).text = "********"
            findViewById<AppCompatTextView>(R.id.tv_total_profit).text = "********"
            findViewById<TextView>(R.id.tv_today_cny).text = "********"
            findViewById<TextView>(R.id.tv_total_cny).text = "********"
            findViewById<TextView>(R.id.tv_today_cny).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_total_cny).visibility = View.VISIBLE
        }else{
            findViewById<AppCompatTextView>(R.id.tv_today_profit).text = OtherUtils.numberFormatLocalMax(todayProfit,OtherUtils.getMaxScale(todayProfit))
            findViewById<AppCompatTextView>(R.id.tv_total_profit).text = OtherUtils.numberFormatLocalMax(totalProfit,OtherUtils.getMaxScale(totalProfit))

            // An empty cached rate triggers a fetch whose success handler fills tv_today_cny and
            // tv_total_cny; until then they keep their previous text and visibility.
            if(SystemCenter.getInstance().currencyRate.isNullOrEmpty()){
                getCurrencyRate()
            }else{
                findViewById<TextView>(R.id.tv_today_cny).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_total_cny).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_today_cny).text = SystemCenter.getInstance().getCurrencyPrice(todayProfit)
                findViewById<TextView>(R.id.tv_total_cny).text = SystemCenter.getInstance().getCurrencyPrice(totalProfit)
            }
        }
    }

    /**
     * With no selected currency, nothing is fetched and the converted lines stay as they are.
     */
    private fun getCurrencyRate(){
        val currency = SystemCenter.getInstance().currency
        if(currency.isNullOrEmpty()){
            return
        }
        HttpManager.apiService.getCurrencyRate()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The "rates" member is parsed into a map keyed by currency code; when that
                    // member is missing, no rate is found and currencyRate ends up null.
                    val jsonObject = JSONObject.parseObject<Map<String, Any>>(
                        t.get("rates")?.toString(),
                        object : TypeToken<Map<String, Any>>() {}.type
                    )
                    // The raw rates JSON is persisted, with "{}" stored when rates is missing or
                    // JSON null.
                    SPUtils.getInstance().put("sp_currency_rate",t.get("rates")?.takeUnless { it.isJsonNull }?.toString()?:"{}")
                    // The lookup uses the upper-cased currency code; for example, "usd" reads key
                    // "USD", and a missing key leaves currencyRate null.
                    SystemCenter.getInstance().currencyRate = jsonObject?.get(currency.uppercase(Locale.getDefault()))?.toString()
                    // The flag is read again because the user may have toggled it while the
                    // request was in flight.
                    if(!findViewById<AppCompatTextView>(R.id.tv_today_profit).isSelected){
                        findViewById<TextView>(R.id.tv_today_cny).text = "********"
                        findViewById<TextView>(R.id.tv_total_cny).text = "********"
                    }else{
                        // When there is no rate for the currency, both converted lines are hidden
                        // instead of showing empty text.
                        if(SystemCenter.getInstance().currencyRate.isNullOrEmpty()){
                            findViewById<TextView>(R.id.tv_today_cny).visibility = View.GONE
                            findViewById<TextView>(R.id.tv_total_cny).visibility = View.GONE
                        }else{
                            findViewById<TextView>(R.id.tv_today_cny).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_total_cny).visibility = View.VISIBLE

                            // Reached only after refreshTodayProfit has stored both amounts, since
                            // it is the only caller of getCurrencyRate.
                            findViewById<TextView>(R.id.tv_today_cny).text = SystemCenter.getInstance().getCurrencyPrice(todayProfit!!)

                            findViewById<TextView>(R.id.tv_total_cny).text = SystemCenter.getInstance().getCurrencyPrice(totalProfit!!)
                        }
                    }
                }

                // A request or parse failure hides both converted lines.
                override fun onError(e: Throwable) {
                    findViewById<TextView>(R.id.tv_today_cny).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_total_cny).visibility = View.GONE
                }
            })
    }

    /**
     * Invite code used in the QR link and passed to the detail screen; null until loaded.
     */
    private var inviteCode : String ?= null
    private fun inviteCode() {
        // Repeats init's check, so a cached code never triggers a request.
        if (!UserInfo.getInstance().inviteCode.isNullOrEmpty()) {
            return
        }
        MemberHttpManager
            .apiService
            .inviteCode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<InviteCodeBean?>() {
                // Saving the code in the user profile lets init take the cached path next time;
                // host resolution follows.
                override fun onSuccess(t: InviteCodeBean?) {
                    //保存
                    UserInfo.getInstance().setInvite(t?.invite_code)
                    inviteCode = t?.invite_code
                    refreshInviteCode()
                }
            })
    }
    /**
     * Host prefix of the invite link, filled from SystemCenter or from the host request.
     */
    private var inviteHost : String ?= null
    private fun inviteHost() {
        // A loading dialog covers the host request and is dismissed in doFinally on success, error
        // or disposal.
        showLoadingDialog()
        MemberHttpManager
            .apiService
            .inviteHost()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<String?>() {
                override fun onSuccess(t: String?) {
                    // Cached in SystemCenter, so later refreshInviteCode calls reuse it without a
                    // request.
                    SystemCenter.getInstance().inviteHost = t
                    inviteHost = t
                    refreshQrcode()
                }
            })
    }
    private fun refreshInviteCode() {
        // Does nothing without a code; with a code, a cached host goes straight to drawing,
        // otherwise the host is fetched first.
        if (!inviteCode.isNullOrEmpty()) {
            if (!SystemCenter.getInstance().inviteHost.isNullOrEmpty()) {
                inviteHost = SystemCenter.getInstance().inviteHost
                refreshQrcode()
            } else {
                inviteHost()
            }
        }
    }
    private fun refreshQrcode() {
        // The QR image is a 112dp square, converted to pixels.
        val size = SizeUtils.dp2px(112f)
        // The link is host + "/" + code; for example, host "h" and code "AB12" give "h/AB12". An
        // empty host falls back to a fixed default prefix.
        val qrcode = CodeUtils.createImage(
            (if (inviteHost.isNullOrEmpty()) "https://www.invite.example/s" else inviteHost) + "/" + inviteCode,
            size, size, null
        )
        findViewById<ImageView>(R.id.iv_qrcode).setImageBitmap(qrcode)
        // The same link parts go to the count fragment; a null fragment reference skips this call.
        mBillCountFragment?.setInviteCode((if (inviteHost.isNullOrEmpty()) "https://www.invite.example/s" else inviteHost),inviteCode)
    }

    /**
     * Persists the show/hide choice as the profitEyes profile setting.
     */
    private fun infoSetting(eyes:String) {
        val params: MutableMap<String, Any> = HashMap()
        params["profitEyes"] = (eyes)
        // The toggle stays disabled until the request ends, so taps cannot start overlapping
        // updates; doFinally re-enables it after success or error.
        findViewById<AppCompatTextView>(R.id.tv_today_profit).isEnabled = false
        MemberHttpManager.apiService.infoSetting(
            InfoRequest(
                params
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<AppCompatTextView>(R.id.tv_today_profit).isEnabled = true
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // Creates the info map when it is missing, so the new value can be stored
                    // before the user info is saved; a null userBean or props means the value is
                    // not stored.
                    if (UserInfo.getInstance().userBean?.props?.info == null){
                        UserInfo.getInstance().userBean?.props?.info = HashMap()
                    }
                    UserInfo.getInstance().userBean?.props?.info?.put("profitEyes",eyes)

                    UserInfo.getInstance().updateUserInfo()
                }
            })
    }

}
