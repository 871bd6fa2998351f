/*
 * Shows an app update prompt for a VersionBean passed in the intent and downloads the package
 * through UpdateService once storage permission is granted. It then offers to install the
 * downloaded file. Download progress arrives as RxBus events, which refreshStatus maps to one of
 * three panel states: downloading, ready to install, or failed. The bus is registered in onCreate
 * and unregistered in onDestroy. The force flag hides the cancel button, and pressing back while
 * forced also finishes every activity tracked by ActivityCollector.
 */
package com.elmevex.royalq.login.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.elmevex.royalq.R
import com.elmevex.royalq.login.api.module.VersionBean
import com.elmevex.royalq.login.util.UpdateService
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_new_version.*
import java.io.File

class NewVersionActivity : AppCompatActivity() {
    /**
     * Read from the intent in onCreate; when it is null the version text and cancel visibility
     * keep their layout defaults.
     */
    private var versionBean : VersionBean? = null
    private var force = false
    /**
     * Kept so onDestroy can unregister the same instance it registered.
     */
    private var observable: Observable<RxBusBean>? = null
    /**
     * Set only by the finish event and read by updateIntent when the install button is tapped.
     */
    private var filePath: String? = null

    companion object {
        const val EXTRA_FORCE = "extra_force"
        const val EXTRA_BEAN = "extra_bean"

        /**
         * The bean travels as a Serializable extra and is cast back in onCreate.
         */
        fun start(context: Context, versionBean: VersionBean, force: Boolean) {
            val intent = Intent(context, NewVersionActivity::class.java)
            intent.putExtra(EXTRA_BEAN, versionBean)
            intent.putExtra(EXTRA_FORCE, force)
            context.startActivity(intent)
        }
    }

    private fun initObservable() {
        observable = RxBus.getInstance().register(RxBusBean::class.java)
        // Events with other ids are ignored; each handled id maps to one refreshStatus code.
        observable!!.subscribe { it ->
            when (it.id) {

                // 下载失败
                BusConstants.BUS_UPDATE_ERROR -> {
                    refreshStatus(-1)
                }

                // 下载中
                BusConstants.BUS_UPDATE_PROGRESS -> {
                    val extra = it.extra
                    // A missing extra gives null here, which refreshStatus shows as 0%.
                    val progress = extra?.getInt("progress")
                    refreshStatus(0, progress)
                }

                // 下载完成
                BusConstants.BUS_UPDATE_FINISH -> {
                    val extra = it.extra
                    // Stored before switching to the install state so the install button has a
                    // path to open.
                    filePath = extra?.getString("filePath")
                    refreshStatus(1)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_version)

        // Stretches the window to fill the screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Registration lets finishAll close this screen too; onDestroy removes it.
        ActivityCollector.addActivity(this)

        initObservable()

        versionBean = intent?.getSerializableExtra(EXTRA_BEAN) as VersionBean?
        force = intent?.getBooleanExtra(EXTRA_FORCE ,false) ?: false

        initView()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super has already finished this screen; when forced, all tracked activities close as
        // well.
        if (force){
            ActivityCollector.finishAll()
        }
    }

    override fun onDestroy() {
        observable?.let { RxBus.getInstance().unregister(RxBusBean::class.java, it) }
        super.onDestroy()
        ActivityCollector.removeActivity(this)
    }

    private fun initView() {


        // Captured once, so the confirm and retry listeners both use the URL from the initial
        // bean.
        val url = versionBean?.apkUrl

        versionBean?.let {
            tv_app_version.text = "(v" + it.version + ")"
            // The user language picks the matching localized field, for example "ko-KR" selects
            // ko_KR, and any language not listed falls back to en_US.
            val content = when (UserInfo.instance.userLanguage) {

                "zh-CN" -> {
                    it.zh_CN
                }
                "zh-HK" -> {
                    it.zh_HK
                }
                "ko-KR" -> {
                    it.ko_KR
                }
                "id-ID" -> {
                    it.id_ID
                }
                "ja-JP" -> {
                    it.ja_JP
                }
                "ms-MY" -> {
                    it.ms_MY
                }
                "th-TH" -> {
                    it.th_TH
                }
                "vi-VN" -> {
                    it.vi_VN
                }
                "pt-BR" -> {
                    it.pt_BR
                }
                "ru-RU" -> {
                    it.ru_RU
                }
                else -> {
                    it.en_US
                }
            }
            // An empty localized note falls back to the English text.
            tv_content.text = if (content.isEmpty()) {
                it.en_US

            } else {
                content
            }

            if (force) {
                tv_cancel.visibility = View.GONE
            } else {
                tv_cancel.visibility = View.VISIBLE
            }
        }

        tv_cancel.setOnClickListener(View.OnClickListener {
            // The download is stopped only while the progress panel is showing; in other states
            // the screen just closes.
            if (ll_progress.visibility == View.VISIBLE) {
                val serviceIntent = Intent(this, UpdateService::class.java)
                stopService(serviceIntent)
            }
            finish()
        })

        tv_install.setOnClickListener(View.OnClickListener {
            // Any failure building or starting the installer intent moves the screen into the
            // failed-download state.
            try {
                startActivity(updateIntent)
            } catch (e: Exception) {
                refreshStatus(-1)
            }
        })

        tv_confirm.setOnClickListener(View.OnClickListener {
            // Confirm and retry share the same behaviour and do nothing when the bean carried no
            // URL.
            if (!url.isNullOrEmpty()) {
                requestPermission(url ,versionBean?.version)
            }
        })

        tv_upgrade_again.setOnClickListener(View.OnClickListener {
            if (!url.isNullOrEmpty()) {
                requestPermission(url ,versionBean?.version)
            }
        })
    }

    /**
     * Status 0 means downloading, 1 means ready to install and -1 means failed. Any other value
     * leaves the views unchanged. Safe calls keep late bus events from touching views that are
     * missing.
     */
    private fun refreshStatus(status: Int, progress: Int? = null) {
        when (status) {
            //下载中
            0 -> {
                ll_update?.visibility = View.GONE
                ll_progress?.visibility = View.VISIBLE
                ll_install?.visibility = View.GONE
                ll_error?.visibility = View.GONE
                // A null progress shows as 0 on both the bar and the label.
                pb_download?.progress = progress ?: 0
                tv_progress?.text = "${progress ?: 0}%"
                tv_upgrade_again?.visibility = View.GONE
                tv_install?.visibility = View.GONE
                tv_confirm?.visibility = View.GONE
            }

            //下载完成，安装
            1 -> {
                ll_update?.visibility = View.GONE
                ll_progress?.visibility = View.GONE
                ll_install?.visibility = View.VISIBLE
                ll_error?.visibility = View.GONE
                tv_upgrade_again?.visibility = View.GONE
                tv_install?.visibility = View.VISIBLE
                tv_confirm?.visibility = View.GONE
            }

            //下载失败，再次下载
            -1 -> {
                ll_update?.visibility = View.GONE
                ll_progress?.visibility = View.GONE
                ll_install?.visibility = View.GONE
                ll_error?.visibility = View.VISIBLE
                tv_upgrade_again?.visibility = View.VISIBLE
                tv_install?.visibility = View.GONE
                tv_confirm?.visibility = View.GONE
            }
        }
    }

    /**
     * The service starts only when permission is granted, with the URL and version as extras. A
     * denial leaves the screen as it is.
     */
    private fun requestPermission(url: String ,version: String?) {
        PermissionUtil.requestPermission(
                this,
                { grant, _, _ ->

                    if (grant) {
                        val serviceIntent = Intent(this, UpdateService::class.java)
                        serviceIntent.putExtra("apkUrl", url)
                        serviceIntent.putExtra("version", version)
                        startService(serviceIntent)
                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    /**
     * Rebuilt on each read from the current filePath. From Android N on, the file is shared
     * through a FileProvider with the authority "<packageName>.file.provider" and temporary read
     * and write URI grants. Older versions use a plain file URI. Both routes use the APK MIME type
     * so the system installer handles the intent.
     */
    private val updateIntent: Intent
        get() {
            val file = File(filePath)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val uri2 = FileProvider.getUriForFile(this@NewVersionActivity, "$packageName.file.provider", file)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                intent.setDataAndType(uri2, "application/vnd.android.package-archive")
            } else {
                val uri = Uri.fromFile(file)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
            }
            return intent
        }
}
