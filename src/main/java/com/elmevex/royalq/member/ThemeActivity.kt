/*
 * Lets the user choose a night, day or follow-system theme, stored per user under the preference
 * key "sp_theme_mode" (1 = night, 2 = day, 0 = system). init reads the stored value to place the
 * check mark. Each row's click handler moves the check mark, applies the mode through
 * DarkModeUtils, saves it, closes every activity and restarts the app at the main screen or the
 * login screen.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.login.activity.LoginActivity
import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import kotlinx.android.synthetic.main.activity_theme.*

class ThemeActivity : BaseSwipeActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_theme
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // The preference store is keyed by the current user's id, so each account keeps its own
        // theme choice.
        val userId = UserInfo.getInstance().userBean?.id ?: ""
        // The default of 0 selects the follow-system check mark when nothing has been saved yet.
        val themeMode = SPUtils.getInstance(userId).getInt("sp_theme_mode", 0)
        setThemeModeView(themeMode)

        ll_theme_night.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            setThemeModeView(1)
            switchThemeMode(1)
        }
        ll_theme_day.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            setThemeModeView(2)
            switchThemeMode(2)
        }
        ll_theme_system.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            setThemeModeView(0)
            switchThemeMode(0)
        }
    }

    // Theme mode: 1 = night, 2 = day, anything else = follow system
    private fun setThemeModeView(themeMode: Int) {
        // iv_check1, iv_check2 and iv_check3 mark the night, day and system rows; exactly one of
        // them is visible after each call.
        when (themeMode) {
            1 -> {
                iv_check1.visibility = View.VISIBLE
                iv_check2.visibility = View.INVISIBLE
                iv_check3.visibility = View.INVISIBLE
            }
            2 -> {
                iv_check1.visibility = View.INVISIBLE
                iv_check2.visibility = View.VISIBLE
                iv_check3.visibility = View.INVISIBLE
            }
            else -> {
                iv_check1.visibility = View.INVISIBLE
                iv_check2.visibility = View.INVISIBLE
                iv_check3.visibility = View.VISIBLE
            }
        }
    }

    private fun switchThemeMode(themeMode: Int) {
        when (themeMode) {
            1 -> DarkModeUtils.applyNightMode(this)
            2 -> DarkModeUtils.applyDayMode(this)
            else -> DarkModeUtils.applySystemMode(this)
        }
        val userId = UserInfo.getInstance().userBean?.id ?: ""
        // The value is saved before the app restarts, so the new screens and the next visit to
        // this screen see the new mode.
        SPUtils.getInstance(userId).put("sp_theme_mode", themeMode)
        // Closing all activities and starting fresh with CLEAR_TASK and NEW_TASK means no old
        // screen survives with the previous theme.
        ActivityCollector.finishAll()
        // A stored token decides where the app restarts: the main screen if one is present,
        // otherwise the login screen.
        if (!UserInfo.getInstance().isEmptyToken) {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            val intent = Intent(this, LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        // finish ends this activity explicitly as well, after the new task has been started.
        finish()
    }

}
