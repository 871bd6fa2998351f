/*
 * Shows an authenticator setup screen. On init it fetches a secret from the member API, displays
 * it, and lets the user copy it or continue to binding with it. A four-image carousel advances
 * every PAGE_TIME ms through a Handler: onStart schedules the runnable and onStop removes it. The
 * prev and next buttons cancel the pending tick and reschedule it, so a manual step restarts the
 * delay.
 */
package com.elmevex.royalq.member

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GoogleAuthShowActivity : BaseSwipeActivity() {

    /**
     * Index into imageId, kept in 0..imageId.size-1 by the wrap-around in the runnable and both
     * buttons.
     */
    private var imageIndex = 0
    /**
     * All uses are null-safe calls, so nothing is posted or removed while this is still null.
     */
    private var mHandler: Handler? = null
    private var googleSecret: String? = null

    private val imageSwitchRunnable: Runnable = object : Runnable {
        override fun run() {
            // Advances with wrap-around: with four images, index 3 goes back to 0.
            imageIndex = if (imageIndex < imageId.size - 1) {
                imageIndex + 1
            } else {
                0
            }

            findViewById<ImageSwitcher>(R.id.is_switch).setImageResource(imageId[imageIndex])
            // The runnable reposts itself, so the loop runs until removeCallbacks cancels it.
            mHandler?.postDelayed(this, PAGE_TIME)
        }
    }

    private val imageId =
        arrayOf(
            R.drawable.ic_google_1, R.drawable.ic_google_2, R.drawable.ic_google_3, R.drawable.ic_google_4
        )

    override fun getLayoutId(): Int = R.layout.activity_google_auth_show

    override fun init(savedInstanceState: Bundle?) {
        this.setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        getGoogleSecret()

        mHandler = Handler()

        findViewById<ImageSwitcher>(R.id.is_switch).setFactory {
            val imageView = ImageView(this)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            imageView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            return@setFactory imageView
        }
        // Shows the image at the current index, 0 on first init, before any tick fires.
        findViewById<ImageSwitcher>(R.id.is_switch).setImageResource(imageId[imageIndex])

        findViewById<ImageView>(R.id.iv_image_pre).setOnClickListener {
            // Cancelling the pending tick first stops an automatic advance from landing right
            // after the manual step.
            mHandler?.removeCallbacks(imageSwitchRunnable)
            if (imageIndex > 0) {
                imageIndex -= 1
            } else {
                // Wraps backwards: from index 0 it goes to 3.
                imageIndex = imageId.size - 1
            }

            findViewById<ImageSwitcher>(R.id.is_switch).setImageResource(imageId[imageIndex])
            mHandler?.postDelayed(imageSwitchRunnable, PAGE_TIME)
        }
        findViewById<ImageView>(R.id.iv_image_next).setOnClickListener {
            mHandler?.removeCallbacks(imageSwitchRunnable)
            if (imageIndex < imageId.size - 1) {
                imageIndex += 1
            } else {
                imageIndex = 0
            }

            findViewById<ImageSwitcher>(R.id.is_switch).setImageResource(imageId[imageIndex])
            mHandler?.postDelayed(imageSwitchRunnable, PAGE_TIME)
        }

        findViewById<TextView>(R.id.tv_download_google_secret).setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val uri = Uri.parse(URL_GOOGLE_AUTH)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // When no activity resolves the view intent, the BROWSABLE category is added before
            // trying again.
            if (intent.resolveActivity(packageManager) == null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
            }
            // Any launch failure is only printed, and the user gets no feedback.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<TextView>(R.id.tv_copy).setOnClickListener {
            // Ignores rapid repeat taps, and does nothing until a non-empty secret has arrived.
            if (OtherUtils.isFastClick() || googleSecret.isNullOrEmpty()) return@setOnClickListener
            val clipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText("google secret", googleSecret)
            )
            showToast(this, resources.getString(R.string.copy_success))
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            if (OtherUtils.isFastClick() || googleSecret.isNullOrEmpty()) return@setOnClickListener
            // The !! cannot throw here because the guard above returned on a null or empty secret.
            GoogleBindActivity.start(this, googleSecret!!)
        }
    }

    override fun onStop() {
        // Stops the carousel loop while the screen is not visible.
        mHandler?.removeCallbacks(imageSwitchRunnable)
        super.onStop()
    }

    override fun onStart() {
        super.onStart()
        // Restarts the loop. Because onStop removes the callback, repeated stop and start cycles
        // leave one pending tick.
        mHandler?.postDelayed(imageSwitchRunnable, PAGE_TIME)
    }

    private fun getGoogleSecret() {
        // The dialog is dismissed in doFinally, so it closes on both success and error.
        showLoadingDialog()
        MemberHttpManager.getApiService().getGoogleSecret().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).doFinally {
                dismissLoadingDialog()
            }.subscribe(object : ResponseObserver<String>() {
                override fun onSuccess(result: String?) {
                    googleSecret = result
                    // A null or empty result is still stored, but the label is left unchanged and
                    // copy and confirm stay blocked.
                    if (!googleSecret.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tv_google_secret)?.text =
                            mContext.getString(R.string.google_key) + "：" + googleSecret.toString()
                    }
                }
            })
    }

    companion object {
        /**
         * Delay between carousel advances in milliseconds, two seconds.
         */
        const val PAGE_TIME = 2000L
        const val URL_GOOGLE_AUTH =
            "https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2"
    }
}
