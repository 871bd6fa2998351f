/*
 * Shows a fixed list of language codes and acts on the one the user taps. When it is opened
 * through a start overload that sets EXTRA_RESULT, the chosen code is only returned to the caller.
 * Otherwise the code is applied across the app. If a login token exists, the choice is first sent
 * to the server through usersSetting and applied only when that call succeeds; without a token it
 * is applied directly. Applying clears the HTTP cache, switches the locale, stores the code,
 * finishes every activity ActivityCollector tracks and starts the main or login screen in a new
 * task.
 */
package com.elmevex.royalq.member

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.activity.LoginActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.member.adpater.LanguageAdapter
import com.elmevex.royalq.module.LanguageBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.util.LanguageUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 语言
 */
class LanguageActivity : BaseSwipeActivity() {

    private var adapter: LanguageAdapter? = null
    /**
     * True only when the launching intent carried EXTRA_RESULT as true; it decides whether a tap
     * returns a result or changes the app language.
     */
    private var requestResult = false

    companion object {

        const val EXTRA_LANG = "extra_lang"
        const val EXTRA_RESULT = "extra_result"
        /**
         * Plain launch with no EXTRA_RESULT, so a tap here applies the language at once instead of
         * returning it.
         */
        fun start(context: Context, lang: String) {
            val intent = Intent(context, LanguageActivity::class.java)
            intent.putExtra(EXTRA_LANG, lang)
            context.startActivity(intent)
        }

        /**
         * Sets EXTRA_RESULT, so the picked code comes back to the caller with RESULT_OK under
         * EXTRA_LANG and nothing is applied by this screen.
         */
        fun start(fragment: Fragment, lang: String?, requestCode: Int) {
            val intent = Intent(fragment.requireContext(), LanguageActivity::class.java)
            intent.putExtra(EXTRA_LANG, lang)
            intent.putExtra(EXTRA_RESULT, true)
            fragment.startActivityForResult(intent, requestCode)
        }

        fun start(activity: Activity, lang: String?, requestCode: Int) {
            val intent = Intent(activity, LanguageActivity::class.java)
            intent.putExtra(EXTRA_LANG, lang)
            intent.putExtra(EXTRA_RESULT, true)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_language
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Falls back to en-US when no language extra was passed; the value is handed to
        // LanguageAdapter with the list.
        val lang = intent?.getStringExtra(EXTRA_LANG) ?: "en-US"
        requestResult = intent?.getBooleanExtra(EXTRA_RESULT, false) ?: false

        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)

        adapter = LanguageAdapter(this, lang)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        adapter?.setOnItemClickListener(object : LanguageAdapter.OnItemClickListener {
            override fun onItemClick(lang: String) {
                if (requestResult) {
                    val intent = Intent()
                    intent.putExtra(EXTRA_LANG, lang)
                    setResult(RESULT_OK, intent)
                    finish()
                } else {
                    // With a token, the server setting is updated first and the local switch waits
                    // for its success; without one, only the local switch happens.
                    if (!UserInfo.getInstance().isEmptyToken()) {
                        usersSetting(lang)
                    } else {
                        setLanguage(lang)
                    }
                }
            }

        })

        // The codes are the values stored in preferences and sent to the server, while the labels
        // come from string resources and so follow the current locale.
        val list = ArrayList<LanguageBean>()
        list.add(LanguageBean("zh-CN", getString(R.string.zh_cn)))
        list.add(LanguageBean("zh-HK", getString(R.string.zh_hk)))
        list.add(LanguageBean("en-US", getString(R.string.en_us)))
        list.add(LanguageBean("fr-FR", getString(R.string.fr_fr)))
        list.add(LanguageBean("it-IT", getString(R.string.it_it)))
        list.add(LanguageBean("es-ES", getString(R.string.es_es)))
        list.add(LanguageBean("ko-KR", getString(R.string.ko_kr)))
        list.add(LanguageBean("vi-VN", getString(R.string.vi_vn)))
        list.add(LanguageBean("ru-RU", getString(R.string.ru_ru)))
        list.add(LanguageBean("pt-BR", getString(R.string.pt_br)))
        list.add(LanguageBean("ja-JP", getString(R.string.ja_jp)))
        list.add(LanguageBean("ms-MY", getString(R.string.ms_my)))
        list.add(LanguageBean("id-ID", getString(R.string.id_id)))
        list.add(LanguageBean("th-TH", getString(R.string.th_th)))
        list.add(LanguageBean("ar-AR", getString(R.string.ar_ar)))
        adapter?.setData(list)
    }

    private fun usersSetting(lang: String) {
        // The dialog is dismissed in doFinally, so it closes on success, error or disposal; if the
        // request fails, setLanguage is never called and the language stays as it was.
        showLoadingDialog()
        val json = JsonObject()
        json.addProperty("lang", lang)
        MemberHttpManager.getApiService().usersSetting(json)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    setLanguage(lang)
                }
            })
    }

    private fun setLanguage(lang: String) {
        // The HTTP cache is cleared before the switch, so no cached response is reused after the
        // new language is set.
        AppUtil.clearHttpCache()
        val languageLocal = AppUtil.getLanguageLocal(lang)
        LanguageUtils.applyLanguage(languageLocal)
        SPUtils.getInstance().put("sp_app_language", lang)
        //清除所有页面
        ActivityCollector.finishAll()
        // With a session, the stored user copy gets the new lang and the current token before it
        // is saved again, then the main screen opens in a cleared task; without a session the
        // login screen opens instead.
        if (!UserInfo.getInstance().isEmptyToken()) {
            val userBean: UserBean? = UserInfo.getInstance().userBean
            // If userBean or its props is null, the lang update is skipped; a null userBean is
            // still passed to setUserInfo.
            userBean?.props?.lang = lang
            userBean?.token = UserInfo.getInstance().token
            UserInfo.getInstance().setUserInfo(userBean)
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
        finish()
    }
}
