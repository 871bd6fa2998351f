/*
 * Shows the final screen with three actions. A help icon opens a web page in WebActivity. Two
 * buttons start MainActivity with EXTRA_PAGE 1 or 2 and then close this screen. The back press is
 * swallowed, so the user leaves only through those buttons.
 */
package com.elmevex.royalq.home

import android.content.Intent
import android.os.Bundle
import com.elmevex.royalq.MainActivity
import com.elmevex.royalq.R
import com.elmevex.royalq.login.activity.WebActivity
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseActivity
import kotlinx.android.synthetic.main.activity_required_complete.*

class RequiredCompleteActivity : BaseActivity() {
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        iv_doubt.setOnClickListener {
            val intent = Intent(mContext, WebActivity::class.java)
            intent.putExtra("extra_url", "https://news.app.example/#/articles/4870")
            startActivity(intent)
        }
        tv_create_own.setOnClickListener {
            // isFastClick drops rapid repeated taps, so MainActivity is not started twice.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", 1)
            startActivity(intent)
            finish()
        }
        tv_choose_circle.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("EXTRA_PAGE", 2)
            startActivity(intent)
            finish()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_required_complete

    // The empty body disables the system back button on this screen.
    override fun onBackPressed() { }
}
