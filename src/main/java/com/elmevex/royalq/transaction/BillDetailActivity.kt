/*
 * Shows one day's order-profit list along with today's and total profit, an invite QR code and a
 * share action. init reads the date, both profits and the invite host and code from the launching
 * Intent and fills the header. It then pages the list from the server, using offset and limit,
 * which the refresh, load-more and error handlers keep in step. A currency rate, fetched only when
 * SystemCenter has none, adds converted amounts under both profits. The invite code and host are
 * resolved in a chain before the QR code is drawn, and a tap on the title bar's right icon shares
 * a snapshot of the share area.
 */
package com.elmevex.royalq.transaction

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.alibaba.fastjson.JSONObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.InviteCodeBean
import com.elmevex.royalq.module.OrderProfitBean
import com.elmevex.royalq.transaction.adapter.BillAdapter
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.widget.EmptyView
import com.uuzuche.lib_zxing.activity.CodeUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.baselib.util.StatusBarUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.LxRecyclerView
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class BillDetailActivity : BaseSwipeActivity() {

    /**
     * Has no explicit time zone, so the title date follows the device zone, while orderProfit
     * builds its query range in GMT+08:00.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Null or -1 means no date filter; orderProfit then sends a null date.
     */
    private var timestamp: Long? = null
    /**
     * Kept as fields so getCurrencyRate can fill the converted amounts after its reply arrives.
     */
    var todayProfit: String = "0"
    var totalProfit: String = "0"
    /**
     * Both start as Intent extras and are filled by the inviteCode/inviteHost chain when missing.
     */
    private var inviteHost: String? = null
    private var inviteCode: String? = null

    //-------- List分页交易
    private var limit = 20
    /**
     * Index of the first row of the next request: 0 on refresh, plus limit on load more (0, 20,
     * 40…), and one step back on error.
     */
    private var offset = 0
    private var adapter: BillAdapter? = null
    /**
     * Holds every page loaded so far; it is created on the first successful reply and cleared
     * whenever offset is 0.
     */
    private var mList: MutableList<OrderProfitBean>? = null
    private var mLRecyclerViewAdapter: LRecyclerViewAdapter? = null

    //-------- List分页交易

    override fun getLayoutId(): Int {
        return R.layout.activity_bill_detail
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The layout's status-bar spacer is given the real status bar height, because the
            // activity draws under a translucent status bar.
            val statusBarView: View? = findViewById(R.id.status_bar1)
            val lp = statusBarView?.layoutParams
            if (lp != null) {
                lp.height = StatusBarUtils.getStatusBarHeight(this)
            }
        }
        // getLongExtra yields -1 when the extra is absent; the value is null only if there is no
        // Intent at all.
        timestamp = intent?.getLongExtra(EXTRA_TIME, -1)
        if (timestamp != null && timestamp != -1L) {
            val dateStr = sdf.format(timestamp!!)
            findViewById<TitleBar>(R.id.title_bar).setTitle(dateStr)
        }

        // Missing profit extras fall back to "0", so the formatting and currency calls always get
        // a string.
        todayProfit = intent?.getStringExtra(EXTRA_TODAY_PROFIT) ?: "0"
        totalProfit = intent?.getStringExtra(EXTRA_TOTAL_PROFIT) ?: "0"
        // getMaxScale picks the number of decimal places from the string itself before formatting.
        findViewById<TextView>(R.id.tv_today_profit).text =
            OtherUtils.numberFormatLocalMax(todayProfit, OtherUtils.getMaxScale(todayProfit))
        findViewById<TextView>(R.id.tv_total_profit).text =
            OtherUtils.numberFormatLocalMax(totalProfit, OtherUtils.getMaxScale(totalProfit))
        // With a cached rate, the converted amounts are shown at once; otherwise getCurrencyRate
        // fetches one and shows or hides these views itself.
        if (!SystemCenter.instance.currencyRate.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_today_cny).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_total_cny).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_today_cny).text =
                SystemCenter.instance.getCurrencyPrice(todayProfit)
            findViewById<TextView>(R.id.tv_total_cny).text =
                SystemCenter.instance.getCurrencyPrice(totalProfit)
        } else {
            getCurrencyRate()
        }

        this.inviteHost = intent?.getStringExtra(EXTRA_HOST)
        this.inviteCode = intent?.getStringExtra(EXTRA_CODE)
        // An invite code from the Intent skips the code request; refreshInviteCode then fetches
        // only the host if needed.
        if (!inviteCode.isNullOrEmpty()) {
            refreshInviteCode()
        } else {
            inviteCode()
        }
        findViewById<TitleBar>(R.id.title_bar).setOnRightIconClickListener(object :
            TitleBar.OnRightIconClickListener {
            override fun onRightIconClick() {
                // Repeated quick taps return early, so a burst of taps does not insert several
                // images.
                if (OtherUtils.isFastClick()) {
                    return
                }
                // The slogan is made visible only while the drawing cache is built and is set back
                // to INVISIBLE right after.
                findViewById<LinearLayout>(R.id.ll_share_slogan).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.ll_share).buildDrawingCache()
                findViewById<LinearLayout>(R.id.ll_share_slogan).visibility = View.INVISIBLE
                // With no drawing cache, the method returns without sharing.
                val bitmap =
                    findViewById<RelativeLayout>(R.id.ll_share).drawingCache ?: return
                try {
                    // insertImage returns the new image's URI string; shareUri is kept so
                    // onActivityResult can delete the image. Any exception while inserting or
                    // launching is caught and only printed.
                    this@BillDetailActivity.shareUri = Uri.parse(
                        MediaStore.Images.Media.insertImage(
                            contentResolver,
                            bitmap,
                            "${System.currentTimeMillis()}.jpg",
                            "${System.currentTimeMillis()}.jpg"
                        )
                    )

                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_STREAM, shareUri)
                        type = "image/*"
                    }

                    val shareIntent = Intent.createChooser(sendIntent, getString(R.string.share))
                    // Request code 100 is the one onActivityResult checks before deleting the
                    // shared image.
                    startActivityForResult(shareIntent, 100)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        findViewById<LxRecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)
        adapter = BillAdapter(this)
        mLRecyclerViewAdapter = LRecyclerViewAdapter(adapter)
        findViewById<LxRecyclerView>(R.id.recycler_view).adapter = mLRecyclerViewAdapter
        // Resetting offset to 0 makes onSuccess clear the old rows; no loading dialog is shown for
        // pull-to-refresh.
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnRefreshListener { // 刷新
            offset = 0
            orderProfit(false)
        }
        findViewById<LxRecyclerView>(R.id.recycler_view).setOnLoadMoreListener { // 加载
            // Moves to the next page, e.g. from 20 to 40; onError undoes this step if the request
            // fails.
            offset += limit
            orderProfit(false)
        }
        offset = 0
        // The first load is the only one that shows the loading dialog.
        orderProfit(true)
    }

    private var shareUri: Uri? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Deletes the image that was inserted for sharing once the chooser returns, whatever its
        // resultCode.
        if (requestCode == 100 && shareUri != null) {
            try {
                contentResolver.delete(shareUri!!, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getCurrencyRate() {
        val currency = SystemCenter.instance.currency
        // With no currency chosen, nothing is requested and the converted-amount views keep the
        // visibility set in the layout.
        if (currency.isNullOrEmpty()) {
            return
        }
        HttpManager.apiService.getCurrencyRate()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The "rates" object, or "{}" when it is absent or JSON null, becomes a map
                    // looked up by the upper-cased currency, e.g. "usd" reads key "USD".
                    val value = JSONObject.parseObject(
                        t.get("rates")?.takeUnless { it.isJsonNull }?.toString() ?: "{}",
                        object : TypeToken<Map<String, Any>>() {}.type
                    ) as Map<String, Any?>

                    // Stores the raw rates JSON so other screens can read it without a request.
                    SPUtils.instance.put("sp_currency_rate", t.get("rates")?.takeUnless { it.isJsonNull }?.toString() ?: "{}")
                    SystemCenter.instance.currencyRate =
                        value[currency.uppercase(Locale.ROOT)]?.toString()
                    // A currency missing from the map leaves currencyRate null, and both views are
                    // hidden, the same as on error.
                    if (!SystemCenter.instance.currencyRate.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tv_today_cny).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_total_cny).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_today_cny).text =
                            SystemCenter.instance.getCurrencyPrice(todayProfit)
                        findViewById<TextView>(R.id.tv_total_cny).text =
                            SystemCenter.instance.getCurrencyPrice(totalProfit)
                    } else {
                        findViewById<TextView>(R.id.tv_today_cny).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_total_cny).visibility = View.GONE
                    }
                }

                override fun onError(e: Throwable) {
                    findViewById<TextView>(R.id.tv_today_cny).visibility = View.GONE
                    findViewById<TextView>(R.id.tv_total_cny).visibility = View.GONE
                }
            })
    }

    /**
     * isLoading only decides whether a dialog is shown; doFinally dismisses it after either
     * success or error.
     */
    private fun orderProfit(isLoading: Boolean) {
        if (isLoading) {
            showLoadingDialog()
        }
        var date: String? = null
        timestamp?.let {
            if (it != -1L) {
                // Both bounds start from the same timestamp in GMT+08:00 with their milliseconds
                // left unchanged, so end minus start is always 86,399,000 ms.
                val calStart = Calendar.getInstance().apply {
                    timeInMillis = it
                    timeZone = TimeZone.getTimeZone("GMT+08:00")
                    this[Calendar.HOUR_OF_DAY] = 0
                    this[Calendar.MINUTE] = 0
                    this[Calendar.SECOND] = 0
                }
                val calEnd = Calendar.getInstance().apply {
                    timeInMillis = it
                    timeZone = TimeZone.getTimeZone("GMT+08:00")
                    this[Calendar.HOUR_OF_DAY] = 23
                    this[Calendar.MINUTE] = 59
                    this[Calendar.SECOND] = 59
                }
                // The filter is the two epoch-millisecond values joined by "-".
                date = "${calStart.timeInMillis}-${calEnd.timeInMillis}"
            }
        }
        HttpManager.apiService.orderProfit(limit, offset, date)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver2<OrderProfitBean>() {
                override fun onSuccess(t: List<OrderProfitBean>?, total: Int) {
                    if (mList == null) {
                        mList = mutableListOf()
                    }
                    // offset 0 means a first load or a refresh: the old rows are dropped and
                    // load-more is enabled again.
                    if (offset == 0) {
                        mList!!.clear()
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(false)
                    }
                    if (!t.isNullOrEmpty()) {
                        mList!!.addAll(t)
                    }
                    adapter?.setData(mList)
                    // A page shorter than limit, e.g. 7 rows of 20, or a null page, marks the end
                    // of the list.
                    if ((t?.size ?: 0) < limit) {
                        findViewById<LxRecyclerView>(R.id.recycler_view).setNoMore(true)
                    }
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(
                        offset,
                        total
                    )
                    mLRecyclerViewAdapter?.notifyDataSetChanged()
                    // The empty view and the footer depend on the whole accumulated list, not on
                    // this page alone.
                    if (mList.isNullOrEmpty()) {
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                        findViewById<LxRecyclerView>(R.id.recycler_view).setFooterVisibility(View.GONE)
                    } else {
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
                        findViewById<LxRecyclerView>(R.id.recycler_view).setFooterVisibility(View.VISIBLE)
                    }

                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Steps back the load-more advance so the next load asks for the same page
                    // again, e.g. 40 to 20; at offset 0 nothing changes.
                    if (offset >= limit) {
                        offset -= limit
                    }
                    // Ends the refresh or load-more indicator even though no rows arrived.
                    findViewById<LxRecyclerView>(R.id.recycler_view).refreshComplete(0)
                }

            })
    }

    /**
     * 获取邀请码
     */
    private fun inviteCode() {
        // A code already held by UserInfo skips the request and moves on to the host step.
        if (!UserInfo.instance.inviteCode.isNullOrEmpty()) {
            inviteCode = UserInfo.instance.inviteCode
            refreshInviteCode()
            return
        }
        MemberHttpManager.apiService.inviteCode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<InviteCodeBean>() {
                override fun onSuccess(t: InviteCodeBean?) {
                    // Saving the code in UserInfo lets later calls take the shortcut above.
                    UserInfo.instance?.setInvite(t?.invite_code)
                    this@BillDetailActivity.inviteCode = t?.invite_code
                    // A reply without a code ends the chain: refreshInviteCode would ask again.
                    if (!t?.invite_code.isNullOrEmpty()) refreshInviteCode()
                }
            })
    }

    /**
     * 获取邀请链接
     */
    private fun inviteHost() {
        // The dialog is dismissed in doFinally, so it closes on error too; onSuccess stores the
        // host and draws the QR code.
        showLoadingDialog()
        MemberHttpManager.apiService.inviteHost()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<String>() {
                override fun onSuccess(t: String?) {
                    SystemCenter.instance.setInviteHost(t)
                    this@BillDetailActivity.inviteHost = t
                    refreshQrcode()
                }
            })
    }

    /**
     * Code missing: fetch the code. Code present but host missing: fetch the host. Both present:
     * draw the QR code. Each fetch calls back here or into refreshQrcode.
     */
    private fun refreshInviteCode() {
        if (!inviteCode.isNullOrEmpty()) {
            if (!inviteHost.isNullOrEmpty()) {
                refreshQrcode()
            } else {
                inviteHost()
            }
        } else {
            inviteCode()
        }
    }

    private fun refreshQrcode() {
        // The QR bitmap is a 112 dp square, converted to pixels.
        val width = SizeUtils.dp2px(112f)
        // An empty inviteHost is replaced by a fixed fallback host, so a QR code is still drawn.
        val host =
            if (inviteHost.isNullOrEmpty()) "https://www.share-host.example/s" else inviteHost
        // The encoded text is host + "/" + code, e.g. host "h" and code "AB12" give "h/AB12".
        val codeBitmap = CodeUtils.createImage(
            StringBuilder(host ?: "")
                .append("/")
                .append(inviteCode)
                .toString(), width, width, null
        )
        findViewById<ImageView>(R.id.iv_qrcode).setImageBitmap(codeBitmap)

    }

    /**
     * The EXTRA_ keys are the ones init reads; start is the way to fill them.
     */
    companion object {

        const val EXTRA_TIME = "extra_time"
        const val EXTRA_TODAY_PROFIT = "extra_today_profit"
        const val EXTRA_TOTAL_PROFIT = "extra_total_profit"
        const val EXTRA_HOST = "extra_host"
        const val EXTRA_CODE = "extra_code"
        /**
         * Null profits are read back as "0", and a null host or code starts the invite fetch chain
         * in init.
         */
        fun start(
            context: Context,
            time: Long?,
            todayProfit: String?,
            totalProfit: String?,
            host: String?,
            code: String?
        ) {
            val intent = Intent(context, BillDetailActivity::class.java)
            intent.putExtra(EXTRA_TIME, time)
            intent.putExtra(EXTRA_TODAY_PROFIT, todayProfit)
            intent.putExtra(EXTRA_TOTAL_PROFIT, totalProfit)
            intent.putExtra(EXTRA_HOST, host)
            intent.putExtra(EXTRA_CODE, code)
            context.startActivity(intent)
        }
    }


}
