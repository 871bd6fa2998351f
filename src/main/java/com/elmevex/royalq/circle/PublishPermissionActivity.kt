/*
 * Lets the user pick the GroupBean's articlePower value (0, 1 or 2) with three radio buttons.
 * refreshArticlePower copies the stored groupBean value onto the buttons; it runs at start-up and
 * whenever a tap must be undone. A tap sends the whole group back through createGroup with only
 * the new value changed, and the buttons stay disabled while the request runs. On success the new
 * value is stored and checked; on failure the stored one is shown again.
 */
package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioButton
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.module.CreateGroupRequest
import com.elmevex.royalq.module.GroupBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PublishPermissionActivity : BaseSwipeActivity() {

    companion object {
        private const val EXTRA_BEAN = "extra_bean"

        fun start(context: Context, bean: GroupBean?) {
            val intent = Intent(context, PublishPermissionActivity::class.java)
            intent.putExtra(EXTRA_BEAN, bean)
            context.startActivity(intent)
        }
    }

    private var groupBean: GroupBean? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // Null when the extra is missing; articlePower then refuses every change, and rb_owner
        // stays checked.
        groupBean = intent?.getSerializableExtra(EXTRA_BEAN) as GroupBean?

        refreshArticlePower()
        findViewById<RadioButton>(R.id.rb_owner).setOnClickListener {
            // A RadioButton checks itself before its click listener runs, so a discarded fast
            // click must re-sync the buttons to the stored value; otherwise the tapped button
            // would stay checked without being saved.
            if (OtherUtils.isFastClick()) { refreshArticlePower(); return@setOnClickListener }
            articlePower(0)
        }
        findViewById<RadioButton>(R.id.rb_admin).setOnClickListener {
            if (OtherUtils.isFastClick()) { refreshArticlePower(); return@setOnClickListener }
            articlePower(1)
        }
        findViewById<RadioButton>(R.id.rb_all).setOnClickListener {
            if (OtherUtils.isFastClick()) { refreshArticlePower(); return@setOnClickListener }
            articlePower(2)
        }
    }

    private fun refreshArticlePower() {
        // Any value other than 1 or 2 shows rb_owner, including a null group or a null
        // articlePower.
        when (groupBean?.articlePower) {
            1 -> findViewById<RadioButton>(R.id.rb_admin).isChecked = true
            2 -> findViewById<RadioButton>(R.id.rb_all).isChecked = true
            else -> findViewById<RadioButton>(R.id.rb_owner).isChecked = true
        }
    }

    private fun articlePower(articlePower: Int) {
        if (groupBean == null) { refreshArticlePower(); return }
        showLoadingDialog()
        // Disabling all three buttons stops a second request from starting before the first
        // finishes; doFinally turns them back on whether the call succeeds, fails or is disposed.
        findViewById<RadioButton>(R.id.rb_owner).isEnabled = false
        findViewById<RadioButton>(R.id.rb_admin).isEnabled = false
        findViewById<RadioButton>(R.id.rb_all).isEnabled = false
        // Every other field is copied from groupBean, so the request differs from the stored group
        // only in articlePower. A group without pictures sends an empty list.
        HttpManager.apiService.createGroup(CreateGroupRequest(
            groupBean!!.name,
            groupBean!!.info,
            groupBean!!.type,
            groupBean!!.lang,
            groupBean!!.pictures ?: ArrayList(),
            groupBean!!.memExamine,
            articlePower,
            groupBean!!.id.toLong(),
            groupBean!!.chatId
        ))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<RadioButton>(R.id.rb_owner).isEnabled = true
                findViewById<RadioButton>(R.id.rb_admin).isEnabled = true
                findViewById<RadioButton>(R.id.rb_all).isEnabled = true
            }
            .subscribe(object : ResponseObserver<String>() {
                override fun onSuccess(t: String) {
                    // The value is stored before the buttons are updated, so a later revert after
                    // a fast click or an error falls back to the value just saved, not the old
                    // one.
                    groupBean?.articlePower = articlePower
                    when (articlePower) {
                        0 -> findViewById<RadioButton>(R.id.rb_owner).isChecked = true
                        1 -> findViewById<RadioButton>(R.id.rb_admin).isChecked = true
                        2 -> findViewById<RadioButton>(R.id.rb_all).isChecked = true
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // Undoes the check that the tap left on the button, since the stored value did
                    // not change.
                    refreshArticlePower()
                }
            })
    }

    override fun getLayoutId(): Int = R.layout.activity_publish_permission
}
