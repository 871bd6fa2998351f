/*
 * Shows an intro screen whose confirm button forwards the secret, token and user it was given to
 * QuestionSetActivity. Each of the two start overloads fills only one of EXTRA_TOKEN or
 * EXTRA_USER, so the other one arrives as null.
 */
package com.elmevex.royalq.member

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.elmevex.royalq.R
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.UserBean

class QuestionSafeActivity : BaseActivity() {

    companion object {
        const val EXTRA_SECRET = "EXTRA_SECRET"
        const val EXTRA_TOKEN = "EXTRA_TOKEN"
        const val EXTRA_USER = "EXTRA_USER"

        fun start(context: Context, secret: String?, token: String?) {
            val intent = Intent(context, QuestionSafeActivity::class.java)
            intent.putExtra(EXTRA_SECRET, secret)
            intent.putExtra(EXTRA_TOKEN, token)
            context.startActivity(intent)
        }

        fun start(context: Context, secret: String?, userBean: UserBean?) {
            val intent = Intent(context, QuestionSafeActivity::class.java)
            intent.putExtra(EXTRA_SECRET, secret)
            intent.putExtra(EXTRA_USER, userBean)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_question_safe

    override fun init(savedInstanceState: Bundle?) {
        // 设置在标题栏后显示内容，系统状态栏颜色透明
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // The extras are read once here and captured by the click listener, so every tap forwards
        // the same values.
        val user = intent?.getSerializableExtra(EXTRA_USER) as UserBean?
        val secret = intent?.getStringExtra(EXTRA_SECRET)
        val token = intent?.getStringExtra(EXTRA_TOKEN)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Drops taps that OtherUtils.isFastClick reports as too fast, so rapid taps do not
            // stack several launches.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            QuestionSetActivity.start(this, secret, token, user)
        }
    }

}
