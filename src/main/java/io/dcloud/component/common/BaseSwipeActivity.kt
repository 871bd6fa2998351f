/*
 * Provides a swipe-to-go-back base activity that subclasses extend by giving a layout id and an
 * init step. The base handles the shared setup: it caps the font scale, sets the status bar color
 * and icon tint, wires the title bar's back button, sizes the status bar spacer, registers the
 * activity with ActivityCollector, and hides the keyboard on taps outside the focused field.
 * onCreate runs these steps in a fixed order and calls initConfig and then init last, so subclass
 * code sees the inflated layout and a set mContext. A BehaviorSubject records each lifecycle event
 * and backs the RxLifecycle provider methods, which let Rx streams end at a chosen or matching
 * event. It also offers dialog helpers and a Uri-to-file-path lookup.
 */
package io.dcloud.component.common

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import com.trello.rxlifecycle3.RxLifecycle
import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.android.RxLifecycleAndroid

import io.dcloud.baselib.util.DarkModeUtils
import io.dcloud.baselib.util.StatusBarUtils
import io.dcloud.baselib.util.UriUtils
import io.dcloud.component.BuildConfig
import io.dcloud.component.R
import io.dcloud.component.common.dialog.LoadingDialog
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.io.File

import me.imid.swipebacklayout.lib.app.SwipeBackActivity

abstract class BaseSwipeActivity : SwipeBackActivity(), LifecycleProvider<ActivityEvent> {
    /**
     * Set to this activity in onCreate; reading it earlier, for example by calling getImagePath
     * before onCreate, throws because the lateinit is still unset.
     */
    lateinit var mContext: Context

    @JvmName("mContextOf") fun getMContext() = mContext
    var mTitleBar: TitleBar? = null
    /**
     * A BehaviorSubject keeps the latest event, so a stream bound mid-lifecycle sees the current
     * state at once and RxLifecycle can pick the matching end event.
     */
    private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()
    private var isAdd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the capped font scale already applies when the layout's
        // text is inflated.
        initConfigBeforeView()
        lifecycleSubject.onNext(ActivityEvent.CREATE)
        setContentView(getLayoutId())
        mContext = this
        // Paired with removeActivity in onDestroy.
        ActivityCollector.addActivity(this)
        // Null when the layout has no view with this id, so the safe call below skips the
        // back-button hookup.
        mTitleBar = findViewById(R.id.title_bar)
        mTitleBar?.setOnLeftClickListener(object : TitleBar.OnLeftClickListener {
            override fun onLeftClick() {
                finish()
            }
        })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val statusBarView = findViewById<View>(R.id.status_bar)
            // Gives the optional spacer view the status bar's height so content under it is not
            // covered; nothing happens if the layout lacks the view or it has no layout params.
            statusBarView?.layoutParams?.height = StatusBarUtils.getStatusBarHeight(this)
        }
        // initConfig and then init run last, after the layout, title bar, spacer and mContext are
        // ready.
        initConfig()
        init(savedInstanceState)
    }

    open fun initConfigBeforeView() {
        setStatusBarColor(resources.getColor(R.color.color_status_bar))
        val config = resources.configuration
        // Caps the system font scale: 1.3 becomes 1.15, while 1.0 or exactly 1.15 is left
        // unchanged.
        if (config.fontScale > 1.15f) {
            config.fontScale = 1.15f //设置最大包容字体大小
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }

    abstract fun getLayoutId(): Int

    open fun initConfig() {

    }

    abstract fun init(savedInstanceState: Bundle?)

    open fun loadPageData() {

    }

    fun showTipsDialog(text: String) {
        AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(getString(R.string.confirm), null)
            .create()
            .show()
    }

    /**
     * Does nothing once the activity is finishing, so no dialog is shown against a closing window.
     */
    fun showLoadingDialog(text: String? = null) {
        if (!isFinishing) {
            LoadingDialog.showDialogForLoading(this, text)
        }
    }

    fun dismissLoadingDialog() {
        LoadingDialog.dismissDialogForLoading()
    }

    /**
     * 通过使布局延伸到状态栏后面的方式实现沉浸式
     * @param needOffsetView 内容需要偏移状态栏高度的 View
     */
    fun setStatusBarTranslucent(needOffsetView: View? = null) {
        StatusBarUtils.setTranslucentForImageView(this, needOffsetView)
    }

    /**
     * 设置状态栏颜色
     *
     * @param color 状态栏的颜色
     */
    fun setStatusBarColor(color: Int) {
        StatusBarUtils.setColor(this, color)
        // The icon tint is re-applied after every color change; it depends only on dark mode, not
        // on the color passed in.
        setStatusBarMode(this, true)
    }

    /**
     * 设置状态栏字色：非深色模式时为深色字，深色模式时为浅色字
     *
     * @param activity  activity
     * @param bDark     未使用
     */
    fun setStatusBarMode(activity: Activity, bDark: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            var systemUiVisibility = decorView.systemUiVisibility
            // Outside dark mode the light-status-bar flag is ORed in, giving dark icons; in dark
            // mode the flag is masked off with its inverse, and the other flags stay as they were.
            systemUiVisibility = if (!DarkModeUtils.isDarkMode(activity)) systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            decorView.systemUiVisibility = systemUiVisibility
        }
    }

    fun setStatusBarMode(bDark: Boolean) = setStatusBarMode(this, bDark)

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        if (!isAdd) {
            val group = findViewById<View>(android.R.id.content) as ViewGroup
            val view = LayoutInflater.from(this).inflate(R.layout.view_mark_debug, null)
            val tv_name = view.findViewById<TextView>(R.id.tv_name)
            if (BuildConfig.API_HOST != Constants.API_HOST) {
                var version = ""
                val index1 = BuildConfig.API_HOST.lastIndexOf(".")
                val index2 = BuildConfig.API_HOST.lastIndexOf(":")
                if (index2 > index1) {
                    version = BuildConfig.API_HOST.substring(index1 + 1, index2)
                }
                tv_name.text = getString(R.string.debug_version) + version
                group.addView(view)
                isAdd = true
            }
        }
        // RESUME is emitted after super.onResume, while PAUSE, STOP and DESTROY below are emitted
        // before their super calls, so bound streams end before the platform tears that stage
        // down.
        lifecycleSubject.onNext(ActivityEvent.RESUME)
    }

    override fun onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        ActivityCollector.removeActivity(this)
        super.onDestroy()
    }

    override fun lifecycle(): Observable<ActivityEvent> {
        // hide() hands out a read-only view, so callers can observe events but cannot push their
        // own into the subject.
        return lifecycleSubject.hide()
    }

    override fun <T> bindUntilEvent(event: ActivityEvent): LifecycleTransformer<T> {
        // The transformer completes the stream when the given event is next emitted.
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event)
    }

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> {
        // Ends the stream at the event that closes the current one: bound after RESUME it ends at
        // PAUSE, and bound after START it ends at STOP.
        return RxLifecycleAndroid.bindActivity(lifecycleSubject)
    }

    fun getImagePath(uri: Uri): String? {
        // Returns null in three cases: the lookup throws, it yields null or an empty string, or it
        // names a file that does not exist; otherwise the path is returned as is.
        val path = try {
            UriUtils.getPath(mContext, uri)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
        if (path.isNullOrEmpty()) {
            return null
        }
        val file = File(path)
        if (!file.exists()) {
            return null
        }
        return path
    }

    /**
     * 让软键盘可以缩回
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // On ACTION_DOWN, a tap outside the focused EditText hides the soft keyboard and the event
        // is then dispatched normally; other actions go straight to the window and then to
        // onTouchEvent.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (isShouldHideKeyboard(v, ev)) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // v is non-null here because isShouldHideKeyboard returns true only for an
                // EditText.
                imm.hideSoftInputFromWindow(v!!.windowToken, 0)
            }
            return super.dispatchTouchEvent(ev)
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        return if (window.superDispatchTouchEvent(ev)) {
            true
        } else onTouchEvent(ev)
    }

    /**
     * Returns true and clears the EditText's focus only when the focused view is an EditText and
     * the touch lies outside its window bounds. The bounds are strict: with left 100, top 200,
     * width 300 and height 50, a touch at (150, 220) is inside and returns false, while (50, 220)
     * or a touch exactly at x 100 counts as outside.
     */
    private fun isShouldHideKeyboard(v: View?, event: MotionEvent): Boolean {
        if (v is EditText) {
            val l = intArrayOf(0, 0)
            v.getLocationInWindow(l)
            val left = l[0]
            val top = l[1]
            val bottom = top + v.height
            val right = left + v.width
            if (event.x > left && event.x < right && event.y > top && event.y < bottom) {
                // 点击EditText区域，不处理
                return false
            }
            // 使EditText触发一次失去焦点事件
            v.clearFocus()
            return true
        }
        // A null focus, or a focused view that is not an EditText, leaves the keyboard alone.
        return false
    }

}
