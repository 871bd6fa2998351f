/*
 * Receives scanned text from QrScanActivity and routes it: only http or https URLs whose path
 * starts with /community/ or /article/ are accepted, and any other input shows an invalid-code
 * toast and finishes. Accepted IDs trigger an API lookup that runs on the io scheduler, delivers
 * on the main thread and is bound to the lifecycle. The loading dialog is shown before each
 * request and dismissed in doFinally. The screen finishes after success or error, so it only
 * passes the user on to a circle or article screen.
 */
package com.elmevex.royalq.scan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.ArticleDetailActivity
import com.elmevex.royalq.circle.CircleHomeActivity
import com.elmevex.royalq.circle.CircleJoinActivity
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.module.GroupBean

import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

class ScanResultActivity : BaseActivity() {

    companion object {
        const val EXTRA_RESULT = "extra_result"

        /**
         * result may be null; dealWithResult then shows the invalid-code toast.
         */
        fun start(context: Context, result: String?) {
            val intent = Intent(context, ScanResultActivity::class.java)
            intent.putExtra(EXTRA_RESULT, result)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_scan_result

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        dealWithResult(intent?.getStringExtra(EXTRA_RESULT))
    }

    private fun dealWithResult(result: String?) {
        if (result == null || (!result.startsWith("http://") && !result.startsWith("https://"))) {
            showToast(this, getString(R.string.invalid_qr_code))
            finish()
            return
        }

        val path = Uri.parse(result).encodedPath
        if (path != null && path.startsWith("/community/")) {
            groupInfo(path.substring("/community/".length))
        } else if (path != null && path.startsWith("/article/")) {
            articleDetail(path.substring("/article/".length))
        } else {
            showToast(this, getString(R.string.invalid_qr_code))
            finish()
        }
    }

    private fun groupInfo(id: String) {
        showLoadingDialog()
        HttpManager.getApiService().groupDetail(0, 1, id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<GroupBean>() {
                // The join screen opens when joinStatus, lowercased, is not "join" (null counts as
                // not joined) and the group's userId is not the current user's; "JOIN" therefore
                // opens the home screen. An empty or null list just finishes.
                override fun onSuccess(t: List<GroupBean>?, total: Int) {
                    if (!t.isNullOrEmpty()) {
                        if (t[0].joinStatus?.lowercase(Locale.ROOT) != "join" && t[0].userId != UserInfo.getInstance().userBean?.id)
                            CircleJoinActivity.start(this@ScanResultActivity, t[0])
                        else
                            CircleHomeActivity.start(this@ScanResultActivity, t[0].id)
                    }
                    finish()
                }

                // The error goes through the base observer's handling first, then the screen
                // closes.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    finish()
                }
            })
    }

    private fun articleDetail(articleId: String) {
        showLoadingDialog()
        HttpManager.getApiService().articleDetail(articleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseObserver<CircleArticleBean>() {
                // A null article just finishes; the owner flag is true when the article's
                // groupOwner equals the current user's id.
                override fun onSuccess(t: CircleArticleBean?) {
                    t?.let { article ->
                        ArticleDetailActivity.start(
                            this@ScanResultActivity,
                            article.id,
                            article.groupOwner == UserInfo.getInstance().userBean?.id,
                            false,
                            article.userId,
                            article.nickname)
                    }
                    finish()
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    finish()
                }
            })
    }

}
