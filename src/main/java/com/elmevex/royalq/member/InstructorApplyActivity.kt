/*
 * Shows the instructor application screen, which checks a single condition: a cached user level of
 * at least 2. The apply button is enabled only when that holds. Pressing it sends the user's
 * language to the application endpoint. On success it posts an instructor-apply event on RxBus,
 * opens InstructorPersonalActivity and closes itself.
 */
package com.elmevex.royalq.member

import android.content.Intent
import android.os.Bundle

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver

import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_instructor_apply.*

class InstructorApplyActivity : BaseSwipeActivity() {

    override fun init(savedInstanceState: Bundle?) {

        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        tv_instructor_conditions.text = "1.${getString(R.string.instructor_conditions)}"

        // Applying requires user level 2 or higher
        val userLevel = UserInfo.getInstance().userBean?.userLevel ?: 0
        // Without a cached user bean the level counts as 0, so the condition is unmet; level 1
        // leaves the button disabled, while level 2 enables it.
        if (userLevel >= 2) {
            iv_instructor_conditions.setImageResource(R.drawable.ic_met)
            tv_confirm.text = getString(R.string.apply)
            tv_confirm.isEnabled = true
        } else {
            iv_instructor_conditions.setImageResource(R.drawable.ic_not_met)
            tv_confirm.text = getString(R.string.conditions_not_met)
            tv_confirm.isEnabled = false
        }

        tv_confirm.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            instructorApply()
        }
    }

    // The button is not disabled during the request, so repeat taps are held back only by
    // isFastClick. doFinally hides the loading dialog after either result, and errors get only
    // DefaultObserver's default handling.
    private fun instructorApply() {
        showLoadingDialog()

        val params = JsonObject()
        params.addProperty("lang", UserInfo.getInstance().userLanguage)
        HttpManager.getApiService().instructorApply(params).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).doFinally {
                dismissLoadingDialog()
            }.subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The event is posted before navigating, so subscribers hear of the
                    // application even though this screen finishes right after.
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_INSTRUCTOR_APPLY))
                    val intent = Intent(this@InstructorApplyActivity, InstructorPersonalActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_instructor_apply
    }
}
