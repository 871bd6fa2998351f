/*
 * Shows a slider-puzzle dialog. It fetches a CaptchaBean through RxJava, loads its two images, and
 * moves the piece image sideways as the user drags a SeekBar. When the drag ends, it hands the
 * bean's key and the piece offset in dp to Callback. The caller then reports the outcome through
 * setCaptchaRight or setCaptchaError. The shared state is the current captchaBean, the errorTime
 * count of failures and the one stored Disposable, which dismiss disposes.
 */
package com.elmevex.royalq.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.elmevex.royalq.R
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.CaptchaBean

import io.dcloud.baselib.util.ImageUtil
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.utils.GlideUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.math.BigDecimal
import java.math.RoundingMode

class CaptchaDialog(val activity: Activity, val callback: Callback) : Dialog(activity, R.style.Dialog) {

    /**
     * Holds the subscription from the most recent captcha() call so that dismiss can dispose it.
     */
    private var disposable: Disposable? = null
    /**
     * Null until the first fetch succeeds; before then, releasing the slider reports nothing.
     */
    var captchaBean: CaptchaBean? = null
    /**
     * Counts failures on the current puzzle. A new puzzle or a right answer resets it to 0, and
     * the third failure fetches a new puzzle.
     */
    private var errorTime = 0

    init {
        // The layout must be added before captcha() and the listener setup below look up views by
        // id, or findViewById would find nothing.
        addContentView(LayoutInflater.from(context).inflate(R.layout.dialog_captcha, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        setCancelable(true)
        captcha()
        // These widths are read lazily on the first progress event that sees a nonzero measured
        // width, because the views are not yet measured while init runs.
        var wallImgWidth = 0
        var thumbImgWidth = 0
        findViewById<SeekBar>(R.id.sb_captcha).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Turns progress into a start margin for the piece: progress × (background width −
            // piece width) ÷ max, rounded HALF_UP to whole pixels. For example, progress 50 of max
            // 100 with a 300 px background and a 60 px piece gives 50 × 240 / 100 = 120 px, and
            // full progress lines the piece's right edge up with the background's.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (wallImgWidth == 0) wallImgWidth = findViewById<ImageView>(R.id.iv_captcha_bg).measuredWidth
                if (thumbImgWidth == 0) thumbImgWidth = findViewById<ImageView>(R.id.iv_captcha_thumb).measuredWidth

                // map seek progress onto the free horizontal space of the background image
                val param2 =
                    BigDecimal(progress.toString()).multiply(BigDecimal((wallImgWidth-thumbImgWidth).toString())).divide(
                        BigDecimal(findViewById<SeekBar>(R.id.sb_captcha).max.toString()),0, RoundingMode.HALF_UP
                    )
                var params = findViewById<ImageView>(R.id.iv_captcha_thumb).layoutParams as RelativeLayout.LayoutParams
                // The margin is applied in a runnable posted to the piece view, so it lands after
                // the current event has been handled.
                findViewById<ImageView>(R.id.iv_captcha_thumb).post {
                    params.marginStart = param2.toInt()
                    findViewById<ImageView>(R.id.iv_captcha_thumb).layoutParams = params
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // Reports the margin last applied to the piece, converted from px to dp, together with
            // the bean key; nothing is checked locally.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (captchaBean == null) return
                var params = findViewById<ImageView>(R.id.iv_captcha_thumb).layoutParams as RelativeLayout.LayoutParams
                callback.callback(captchaBean!!.key, SizeUtils.px2dp(params.marginStart))
            }
        })
        // Both refresh controls fetch a new puzzle, which also puts the slider and the piece back
        // at the start.
        findViewById<TextView>(R.id.tv_refresh).setOnClickListener { captcha() }
        findViewById<ImageView>(R.id.iv_refresh).setOnClickListener { captcha() }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Widens the dialog window to the screen width, because the content's MATCH_PARENT only
        // fills whatever width the window has.
        window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            window?.attributes = this
        }
    }

    /**
     * Marks the slider as solved by swapping the thumb drawable and clearing the failure count;
     * the slider position stays where it is.
     */
    fun setCaptchaRight() {
        findViewById<SeekBar>(R.id.sb_captcha).thumb = activity.resources.getDrawable(R.drawable.ic_seek_thumb_right)
        errorTime = 0
    }

    fun setCaptchaError() {
        // Shakes the main layout 20 px left and back. Each pass takes 50 ms, and repeatCount 3
        // with REVERSE gives four passes, about 200 ms. Afterwards the slider returns to 0 with
        // the normal thumb.
        val translateAnimation = TranslateAnimation(0F, -1f * 20, 0f, 0f)
        translateAnimation.interpolator = OvershootInterpolator()
        translateAnimation.duration = 50
        translateAnimation.repeatCount = 3
        translateAnimation.repeatMode = Animation.REVERSE
        translateAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                findViewById<SeekBar>(R.id.sb_captcha).thumb = activity.resources.getDrawable(R.drawable.ic_seek_thumb_error)
            }
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<SeekBar>(R.id.sb_captcha).progress = 0
                findViewById<SeekBar>(R.id.sb_captcha).thumb = activity.resources.getDrawable(R.drawable.ic_seek_thumb)
                findViewById<SeekBar>(R.id.sb_captcha).thumbOffset = 0
            }
        })
        findViewById<LinearLayout>(R.id.ll_main).startAnimation(translateAnimation)
        // The third failure in a row fetches a new puzzle, and a successful fetch sets errorTime
        // back to 0.
        errorTime++
        if (errorTime >= 3) captcha()
    }

    /**
     * Hides the error view, shows the loading text, requests a puzzle on the io scheduler and
     * handles the result on the main thread. On success it stores the bean and loads whichever of
     * the two images decode to non-null. It then puts the slider and piece back at the start and
     * sets the piece's top margin from offsetY in dp. On failure it shows the error view instead.
     */
    private fun captcha() {
        findViewById<LinearLayout>(R.id.ll_error).visibility = View.GONE
        findViewById<TextView>(R.id.tv_loading).visibility = View.VISIBLE

        disposable = MemberHttpManager.getApiService().captcha()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ captchaBean ->
                findViewById<LinearLayout>(R.id.ll_error).visibility = View.GONE
                this.captchaBean = captchaBean
                errorTime = 0
                val base64Wall = ImageUtil.getBase64Image(captchaBean.wall)
                val base64Piece = ImageUtil.getBase64Image(captchaBean.piece)
                // A null decode skips the load, so that image view keeps whatever it showed
                // before.
                if (base64Wall != null)
                    findViewById<ImageView>(R.id.iv_captcha_bg).post { GlideUtil.load(activity, base64Wall, findViewById<ImageView>(R.id.iv_captcha_bg)) }
                if (base64Piece != null)
                    findViewById<ImageView>(R.id.iv_captcha_thumb).post { GlideUtil.load(activity, base64Piece, findViewById<ImageView>(R.id.iv_captcha_thumb)) }
                findViewById<SeekBar>(R.id.sb_captcha).post { findViewById<SeekBar>(R.id.sb_captcha).progress = 0 }
                findViewById<ImageView>(R.id.iv_captcha_thumb).post {
                    val params = findViewById<ImageView>(R.id.iv_captcha_thumb).layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = SizeUtils.dp2px(captchaBean.offsetY.toFloat())
                    params.marginStart = 0
                    findViewById<ImageView>(R.id.iv_captcha_thumb).layoutParams = params
                }
                findViewById<TextView>(R.id.tv_loading).visibility = View.GONE
            }, {
                findViewById<LinearLayout>(R.id.ll_error).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_loading).visibility = View.GONE
            })
    }

    /**
     * Disposing first keeps a late response from touching the views of a dismissed dialog.
     */
    override fun dismiss() {
        disposable?.dispose()
        super.dismiss()
    }

    /**
     * offsetX is the piece's horizontal start margin in dp, as read in onStopTrackingTouch.
     */
    interface Callback {
        fun callback(key: String, offsetX: Int)
    }
}
