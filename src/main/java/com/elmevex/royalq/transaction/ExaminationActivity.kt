/*
 * Shows a fixed three-question quiz built from string resources. Once the adapter reports that
 * every answer is right, the user can confirm to turn on the professional setting. init builds the
 * ExaminationBean items, gives them to ExaminationAdapter and shows or hides the confirm button
 * from the adapter's OnRightCallback. professionSetting sends the two flags to the server, then
 * copies them into the cached user info, saves it and broadcasts a refresh event before closing.
 */
package com.elmevex.royalq.transaction

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.ExaminationBean
import com.elmevex.royalq.module.InfoRequest
import com.elmevex.royalq.transaction.adapter.ExaminationAdapter
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_examination.*

/**
 * @Class:        ExaminationActivity
 */
class ExaminationActivity : BaseSwipeActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_examination
    }
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this,true)

        recycler_view.layoutManager = LinearLayoutManager(this)
        val dataList = ArrayList<ExaminationBean>()
        var question: ExaminationBean

        // Option ids count from 1 within each question. The number passed as the last
        // ExaminationBean argument (2 here, then 3 and 2 for the next two questions) goes to the
        // adapter along with the options.
        val answerA = ArrayList<ExaminationBean.Answer>()
        answerA.add(
            ExaminationBean.Answer(
                1,
                resources.getString(R.string.examination_question1_option1)
            )
        )
        answerA.add(
            ExaminationBean.Answer(
                2,
                resources.getString(R.string.examination_question1_option2)
            )
        )
        question = ExaminationBean(resources.getString(R.string.examination_question1), answerA, 2)
        dataList.add(question)

        val answerB = ArrayList<ExaminationBean.Answer>()
        answerB.add(
            ExaminationBean.Answer(
                1,
                resources.getString(R.string.examination_question2_option1)
            )
        )
        answerB.add(
            ExaminationBean.Answer(
                2,
                resources.getString(R.string.examination_question2_option2)
            )
        )
        answerB.add(
            ExaminationBean.Answer(
                3,
                resources.getString(R.string.examination_question2_option3)
            )
        )
        question = ExaminationBean(resources.getString(R.string.examination_question2), answerB, 3)
        dataList.add(question)

        val answerC = ArrayList<ExaminationBean.Answer>()
        answerC.add(
            ExaminationBean.Answer(
                1,
                resources.getString(R.string.examination_question3_option1)
            )
        )
        answerC.add(
            ExaminationBean.Answer(
                2,
                resources.getString(R.string.examination_question3_option2)
            )
        )
        question = ExaminationBean(resources.getString(R.string.examination_question3), answerC, 2)
        dataList.add(question)

        var adapter:ExaminationAdapter = ExaminationAdapter(this, dataList)
        recycler_view.adapter = adapter
        // The button starts in whatever state the layout gives it. It is then shown or hidden on
        // each callback, so a later wrong answer hides it again.
        adapter.setOnRightCallback(object :ExaminationAdapter.OnRightCallback{
            override fun callback(allRight: Boolean) {
                tv_confirm.visibility = if (allRight) View.VISIBLE else View.GONE
            }
        })

        tv_confirm.setOnClickListener {
            // Drops taps that OtherUtils counts as too quick, so one confirm starts only one
            // request.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            professionSetting()
        }
    }

    private fun professionSetting() {
        showLoadingDialog()
        var props:HashMap<String, Any> = HashMap()
        props["hasEvaluation"] = "1"
        props["usePro"] = "1"
        var infoRequest = InfoRequest(props)
        // The request runs on the io scheduler and delivers on the main thread. bindToLifecycle
        // ties the subscription to this activity's lifecycle, and doFinally closes the loading
        // dialog whether the call succeeds, fails or is disposed.
        MemberHttpManager.getApiService().infoSetting(infoRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    // The cached info map may be null, so an empty map is created before the same
                    // two flags sent to the server are stored in it.
                    if (UserInfo.getInstance().userBean?.props?.info==null) {
                        UserInfo.getInstance().userBean?.props?.info = HashMap()
                    }
                    UserInfo.getInstance().userBean?.props?.info?.put("hasEvaluation", "1")
                    UserInfo.getInstance().userBean?.props?.info?.put("usePro", "1")
                    // The updated user info is saved before BUS_REFRESH_PRO is posted to RxBus
                    // subscribers. finish is called only from onSuccess here, so the screen stays
                    // open if the request does not succeed.
                    UserInfo.getInstance().updateUserInfo()
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_REFRESH_PRO))
                    finish()
                }
            })
    }
}
