/*
 * Toggle for price notifications backed by a server config. On open it loads the config and shows
 * the icon as selected when notifyClose is false, meaning notifications are on. Tapping while
 * selected asks for confirmation before turning them off; tapping while unselected sends the
 * update directly. A successful update stores the returned config and flips the icon.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import android.widget.ImageView

import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.ReminderConfirmDialog
import com.elmevex.royalq.module.NoticeConfigBean

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 通知设置界面
 */
class NoticeSetActivity : BaseSwipeActivity() {

    /**
     * Latest config from the server; its id goes into every update and is null until the first
     * load succeeds.
     */
    private var priceNoticeConfig: NoticeConfigBean? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // 价格提醒
        findViewById<ImageView>(R.id.iv_price_notice).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener

            // 已开启时先弹窗确认关闭，否则直接开启
            if (findViewById<ImageView>(R.id.iv_price_notice).isSelected) {
                // Confirmation is asked only for turning notifications off.
                ReminderConfirmDialog(
                    this, getString(R.string.price_notice_close_desc),
                    object : ReminderConfirmDialog.Callback {
                        override fun callback() {
                            priceNoticeConfig()
                        }
                    },
                    getString(R.string.price_notice_close_title)
                ).show()
            } else {
                priceNoticeConfig()
            }
        }

        getPriceNoticeConfig()
    }

    private fun getPriceNoticeConfig() {
        showLoadingDialog()
        HttpManager.apiService.getPriceNoticeConfig()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<NoticeConfigBean>() {
                override fun onSuccess(t: NoticeConfigBean) {
                    priceNoticeConfig = t
                    // Selected means notifications are on, so only an explicit false for
                    // notifyClose selects the icon.
                    findViewById<ImageView>(R.id.iv_price_notice).setSelected(priceNoticeConfig?.notifyClose == false)
                }
            })
    }

    fun priceNoticeConfig() {
        val data = JsonObject()
        data.addProperty("id", priceNoticeConfig?.id)
        // Sends the current selection as notifyClose: selected (on) sends true, asking to turn
        // off, and unselected sends false. The icon is not changed before the response.
        data.addProperty("notifyClose", findViewById<ImageView>(R.id.iv_price_notice).isSelected)
        showLoadingDialog()
        HttpManager.apiService.priceNoticeConfig(data)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<NoticeConfigBean>() {
                override fun onSuccess(t: NoticeConfigBean) {
                    priceNoticeConfig = t
                    // Flips the local state instead of reading the returned notifyClose; on error
                    // the icon stays as it was.
                    findViewById<ImageView>(R.id.iv_price_notice).setSelected(
                        !findViewById<ImageView>(R.id.iv_price_notice).isSelected)
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_notice_set
    }
}
