/*
 * Shows the membership activation screen: a paged card carousel with a dot indicator, the annual
 * fee, the inviter and a confirm button. Confirm runs activeOrRenew. If no country is set, it
 * opens LocationActivity, and the picked location comes back through onActivityResult and
 * usersSetting, which then calls activeOrRenew again. Once a country is known, unverified users in
 * a location that needs certification get RealNameAuthDialog; everyone else gets a confirmation
 * dialog that calls activate. A successful activate refreshes the local level, posts two RxBus
 * events, opens whatever start was given, then finishes.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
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
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.ScaleAlphaPageTransformer
import com.elmevex.royalq.util.SystemCenter
import com.elmevex.royalq.util.TextViewLinkClickListener
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.gardavex.nim.session.SessionHelper

class ActivateActivity : BaseActivity() {

    companion object {
        private const val EXTRA_CLS = "EXTRA_CLS"
        private const val EXTRA_TEAM_ID = "EXTRA_TEAM_ID"
        private const val REQUEST_CODE_LOCATION = 101

        /**
         * Both extras are optional. After activation a non-null cls takes priority, and
         * teamContactId is used only when cls is null.
         */
        fun start(context: Context, cls: Intent? = null, teamContactId: String? = null) {
            val intent = Intent(context, ActivateActivity::class.java)
            intent.putExtra(EXTRA_CLS, cls)
            intent.putExtra(EXTRA_TEAM_ID, teamContactId)
            context.startActivity(intent)
        }
    }

    /**
     * Intent started after a successful activation, read once from EXTRA_CLS in init.
     */
    private var activateToIntent: Intent? = null
    /**
     * Team session id opened after activation when no follow-up intent was passed.
     */
    private var teamContactId: String? = null
    private var activatePageAdapter: ActivatePageAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_avtivate
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        activateToIntent = intent?.getParcelableExtra(EXTRA_CLS)
        teamContactId = intent?.getStringExtra(EXTRA_TEAM_ID)
        // The agreement string is HTML. Links in it are handled by the listener below, which
        // passes the link to WebActivity as extra_url.
        findViewById<TextView>(R.id.activation_agreement).text = HtmlCompat.fromHtml(
            getString(R.string.activate_agreement, "https://news.app.example/#/articles/2721"), 0
        )
        findViewById<TextView>(R.id.activation_agreement).movementMethod =
            CustomLinkMovementMethod(object : TextViewLinkClickListener {
                override fun onLinkClicked(link: String) {
                    val intent = Intent(mContext, WebActivity::class.java)
                    intent.putExtra("extra_url", link)
                    mContext.startActivity(intent)
                }
            })

        initViewPager()
        // Falls back to 120 when the configured fee is null or empty, so an activeFee of "" shows
        // "120 USDT".
        val mAnnualFee = if (SystemCenter.instance.activeFee.isNullOrEmpty()) "120"
                        else SystemCenter.instance.activeFee
        findViewById<TextView>(R.id.tv_annual_fee).text = "${mAnnualFee} USDT"
        findViewById<TextView>(R.id.tv_inviter).text = "${getString(R.string.inviter)}: ${
            "${
                UserInfo.instance.userBean?.invite_nickname
            }" + " (${UserInfo.instance.userBean?.invite_code})"
        }"

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_doubt).setOnClickListener {
            //查看详情
            val intent = Intent(mContext, WebActivity::class.java)
            intent.putExtra("extra_url", "https://news.app.example/#/articles/4866")
            startActivity(intent)
        }
        // A tap that FastClickUtils reports as a fast click is dropped, so rapid taps do not stack
        // dialogs.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            //激活、續費
            if (FastClickUtils.isFastClick()) {
                return@setOnClickListener
            }
            activeOrRenew()
        }
    }

    fun activeOrRenew() {
        //开通 的时候需身份认证
        val countryID = UserInfo.instance.userBean?.props?.country ?: 0
        //未填
        if (countryID == 0) {
            val tip = getString(R.string.location_noset_tips)
            // Only the positive button opens LocationActivity. Its result re-enters this method
            // through onActivityResult and usersSetting.
            showAlertDialog(tip) { dialog, which ->
                dialog.dismiss()
                startActivityForResult(
                    Intent(this, LocationActivity::class.java), REQUEST_CODE_LOCATION
                )
            }
        } else {
            // Reaching this branch means countryID was non-zero, so userBean and props were
            // non-null just above, which the !! relies on.
            val currentLoc = SystemCenter.instance.locationList?.find { it.id == UserInfo.instance.userBean!!.props.country }
            //是否需要身份认证
            val isNeedAuth = if (currentLoc != null) {
                //所在地要求实名认证且用户未认证
                currentLoc.certification != 0 && UserInfo.instance.userBean?.certification_verified != 1
            } else {
                // A country missing from the cached locationList, or a null list, skips
                // certification. For example, certification 1 with certification_verified 0 needs
                // auth, while certification_verified 1 does not.
                false
            }
            if (isNeedAuth) {
                //去验证
                RealNameAuthDialog(this).show()
            } else {
                //可以激活了
                val msg = "${"${
                    UserInfo.instance.userBean?.invite_nickname
                }" + " (${UserInfo.instance.userBean?.invite_code})"}"
                // The inviter text built above fills the placeholder in inviter_check_tips.
                val tip = String.format(getString(R.string.inviter_check_tips), msg)
                showAlertDialog(tip) { dialog, which ->
                    dialog.dismiss()
                    activate()
                }
            }
        }
    }

    /**
     * Cancel only closes the dialog. The listener runs only on the positive button.
     */
    private fun showAlertDialog(msg: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.confirm), listener)
            .show()
    }

    /**
     * getChildAt(0) is the RecyclerView that ViewPager2 holds internally. Giving it 20dp side
     * padding with clipToPadding off lets neighbouring pages show at the edges.
     */
    private fun initViewPager() {
        (findViewById<ViewPager2>(R.id.viewpager).getChildAt(0) as RecyclerView?)?.setPadding(
            SizeUtils.dp2px(20f),
            0,
            SizeUtils.dp2px(20f),
            0
        )
        (findViewById<ViewPager2>(R.id.viewpager).getChildAt(0) as RecyclerView?)?.clipToPadding =
            false

        // The 11dp page margin and the scale/alpha effect are combined, because ViewPager2 accepts
        // a single transformer.
        val pageTransformer = CompositePageTransformer()
        val marginPageTransformer = MarginPageTransformer(SizeUtils.dp2px(11f))
        pageTransformer.addTransformer(marginPageTransformer)
        val scaleAlphaPageTransformer = ScaleAlphaPageTransformer()
        scaleAlphaPageTransformer.setType(true, false)
        pageTransformer.addTransformer(scaleAlphaPageTransformer)
        findViewById<ViewPager2>(R.id.viewpager).setPageTransformer(pageTransformer)
        activatePageAdapter = ActivatePageAdapter(this, false)
        findViewById<ViewPager2>(R.id.viewpager).adapter = activatePageAdapter
        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            // Highlights the dot whose index equals the selected page. It casts every indicator
            // child to ImageView, which holds because only ImageViews are added below.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val childCount = findViewById<LinearLayout>(R.id.layout_page_indicator).childCount
                if (childCount > 0) {
                    for (i in 0 until childCount) {
                        val imageView =
                            findViewById<LinearLayout>(R.id.layout_page_indicator).getChildAt(i) as ImageView
                        if (i == position) {
                            imageView.setImageResource(R.drawable.bg_dot_rect_4_ffbb3d_shape)
                        } else {
                            imageView.setImageResource(R.drawable.bg_dot_4_white_shape)
                        }
                    }
                }
            }
        })

        // Clears any existing dots before rebuilding the row.
        findViewById<LinearLayout>(R.id.layout_page_indicator).removeAllViews()

        // The last dot uses params with no margin. paramMargin gives the other dots a 4dp end gap,
        // so the row has no trailing gap.
        val params =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        val paramMargin =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        paramMargin.marginEnd = SizeUtils.dp2px(4f)
        // The dot count is fixed at 4, whatever the adapter holds.
        for (i in 0 until 4) {
            val iv = ImageView(this)
            // The dot matching the pager's current item starts highlighted. Later changes come
            // from onPageSelected.
            if (i == findViewById<ViewPager2>(R.id.viewpager).currentItem) {
                iv.setImageResource(R.drawable.bg_dot_rect_4_ffbb3d_shape)
            } else {
                iv.setImageResource(R.drawable.bg_dot_4_white_shape)
            }

            if (i < 3) {
                iv.layoutParams = paramMargin
            } else {
                iv.layoutParams = params
            }
            findViewById<LinearLayout>(R.id.layout_page_indicator).addView(iv)
        }
    }

    /**
     * Called here without a code, so Gson stores activateCode as JSON null in the request body.
     */
    private fun activate(code: String? = null) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("activateCode", code)
        // The button stays disabled until doFinally re-enables it after success or error, which
        // blocks a second request while one is running.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        HttpManager.apiService.activate(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@ActivateActivity, getString(R.string.activate_success))
                    // The local level is updated before the bus events are posted, so any listener
                    // reading UserInfo when the events arrive already sees it.
                    UserInfo.instance.updateLocalActivateLevel()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_LEVEL))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_LEVEL))
                    if (activateToIntent != null) {
                        // An implicit intent has a null component, so the comparison fails and no
                        // WebActivity is closed.
                        if (activateToIntent?.component?.className == WebActivity::class.java.name) {
                            //如果从WebActivity启动激活，先关闭已打开的WebActivity
                            ActivityCollector.getActivity(WebActivity::class.java)?.finish()
                        }
                        startActivity(activateToIntent)
                    } else if (!teamContactId.isNullOrEmpty()) {
                        SessionHelper.startTeamSession(this@ActivateActivity, teamContactId)
                    }
                    // Runs in every success branch, including when neither a follow-up intent nor
                    // a team id was given.
                    finish()
                }
            })
    }

    /**
     * Saves the chosen country on the server and updates the local copy only after success. Then
     * it reruns activeOrRenew, which now takes the certification or confirmation path.
     */
    private fun usersSetting(item: LocationBean) {
        showLoadingDialog()
        val jsonObject = JsonObject()
        jsonObject.addProperty("country", item.id)
        MemberHttpManager.apiService.usersSetting(jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // If userBean or props is null, nothing is stored here, and the rerun of
                    // activeOrRenew asks for a location again.
                    UserInfo.instance.userBean?.props?.country = item.id
                    UserInfo.instance.updateUserInfo()
                    activeOrRenew()
                }
            })
    }

    /**
     * Only an OK result carrying data is handled. A cancelled location pick leaves the country
     * unset and does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_LOCATION) {
                //地址选择框
                val item = data.getSerializableExtra("extra_bean") as LocationBean?
                if (item != null) {
                    // 设置 , 再来
                    usersSetting(item)
                }
            }
        }
    }


}
