/*
 * Shows one announcement as a native title above a themed HTML body in a WebView. It is started
 * either with an announcement summary or with only a menu id. With a summary, the summary's fields
 * are rendered at once and the full details are then fetched. With only an id, the fetch alone
 * fills the page. Every render goes through setHtmlData, and the server result rebuilds the page.
 */
package com.elmevex.royalq.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebSettings
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.mvp.module.AnnounceDetailBean
import io.dcloud.mvp.module.AnnounceTitleBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_announce_detail.*

class AnnounceDetailActivity : BaseSwipeActivity() {

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // This is null when the menu-id start() is used.
        val bean = intent?.getSerializableExtra(EXTRA_BEAN) as AnnounceTitleBean.Data?
        val importAnnounce = intent?.getBooleanExtra(EXTRA_IMPORT_ANNOUNCE, false) == true
        // Exactly one dismiss control is visible; both of them only call finish().
        if(importAnnounce) {
            tv_ok.visibility = View.VISIBLE
            iv_close.visibility = View.GONE
        } else {
            tv_ok.visibility = View.GONE
            iv_close.visibility = View.VISIBLE
        }

        val webSettings = web_view.settings
        // Together with blockNetworkImage = false, this lets remote http images inside the
        // announcement body load.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // 设置js可用
        webSettings.javaScriptEnabled = true
        // 设置支持缩放
        webSettings.setSupportZoom(true)
        webSettings.blockNetworkImage = false
        // Resources that the HTML refers to are always fetched from the network, not from the
        // cache.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // The WebView paints no default background behind the themed text colours.
        web_view.setBackgroundColor(Color.TRANSPARENT)

        // The summary is drawn first, and the later server response replaces the whole page.
        if(bean != null) {
            setHtmlData(bean.content, bean.createtime, null)
            getdocsdetails(bean.menuid)
        } else {
            // -1 is also what getIntExtra returns when the extra is missing; then nothing is
            // fetched and the page stays blank.
            val menuid = intent?.getIntExtra(EXTRA_ID, -1) ?: -1
            if(menuid != -1) {
                getdocsdetails(menuid)
            }
        }

        iv_close.setOnClickListener {
            finish()
        }

        tv_ok.setOnClickListener {
            finish()
        }
    }

    // Rebuilds the full document on each call. Dark mode gives #FFFFFF for the time, title and
    // content. Light mode gives #000000 for the title, #666666 for the content and #999999 for the
    // time. The title goes to the native TextView, not the HTML.
    private fun setHtmlData(title: String?, time: String?, content: String?) {
        val style = StringBuilder()
        style.append("""<html><head>""")
        style.append("""<meta name="viewport" content="width=device-width,initial-scale=1,minimum-scale=1,maximum-scale=1,user-scalable=no"/>""")
        val titleColor = if(DarkModeUtils.isDarkMode(this)) "#FFFFFF" else "#000000"
        val contentColor = if(DarkModeUtils.isDarkMode(this)) "#FFFFFF" else "#666666"
        val timeColor = if(DarkModeUtils.isDarkMode(this)) "#FFFFFF" else "#999999"
        style.append("""<style>""")
        style.append("""h2{color:$titleColor}""")
        // Long unbroken strings wrap instead of widening the page.
        style.append("""p{word-break:break-all;}""")
        style.append(""".rd{color:$timeColor;font-size:12px}""")
        style.append(""".content{color:$contentColor;font-size:14px;line-height:1.5em;}""")
        style.append("""body{padding:0 6px 10px 6px}""")
        style.append("""table{max-width:100%}""")
        style.append("""</style>""")
        style.append("""</head>""")
        style.append("""<body>""")
        // The time is HTML-escaped, while the content is inserted as markup so that its tags
        // render.
        style.append("""<div class="rd">${TextUtils.htmlEncode(time ?: "")}</div>""")
        style.append("""<br>""")
        style.append("""<div class="content">${content ?: ""}</div>""")
        style.append("""</body></html>""")
        tv_title.text = title
        web_view.loadDataWithBaseURL(null, style.toString(), "text/html", "utf-8", null)
    }

    // Looks up the announcement language from the user's setting and fetches on the IO thread.
    // Results are delivered on the main thread. doFinally closes the loading dialog on success,
    // error or disposal.
    private fun getdocsdetails(id: Int) {
        val language = UserInfo.getInstance().userLanguage
        showLoadingDialog()
        val androidLanguage = AppUtil.getAnnounceLanguage(language)
        HttpManager.getApiService().getdocsdetails("Royal Q", id, androidLanguage).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<AnnounceDetailBean>() {
                override fun onSuccess(t: AnnounceDetailBean) {
                    // A missing data or docdet level yields nulls, which render as an empty title,
                    // time and body.
                    val title = t.data?.docdet?.title
                    val time = t.data?.docdet?.createtime
                    val content = t.data?.docdet?.content
                    setHtmlData(title, time, content)
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_announce_detail
    }

    companion object {

        const val EXTRA_BEAN = "extra_bean"
        const val EXTRA_ID = "extra_id"
        const val EXTRA_IMPORT_ANNOUNCE = "extra_import_announce"

        fun start(context: Context, bean: AnnounceTitleBean.Data, importAnnounce: Boolean? = false) {
            val intent = Intent(context, AnnounceDetailActivity::class.java)
            intent.putExtra(EXTRA_BEAN, bean)
            // init reads this flag with a default of false, so null and false both show the close
            // icon.
            intent.putExtra(EXTRA_IMPORT_ANNOUNCE, importAnnounce)
            context.startActivity(intent)
        }

        /**
         * This start passes no import flag, so the close icon is shown.
         */
        fun start(context: Context, menuid: Int) {
            val intent = Intent(context, AnnounceDetailActivity::class.java)
            intent.putExtra(EXTRA_ID, menuid)
            context.startActivity(intent)
        }
    }
}
