package com.elmevex.royalq.login.util

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.net.download.DownloadManager
import io.dcloud.baselib.net.download.SimpleDownloadListener
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean

/**
 * Downloads the new version's package ("apkUrl") through DownloadManager into the app's cache
 * folder, and hands each step on over RxBus to NewVersionActivity: BUS_UPDATE_PROGRESS with
 * "progress", BUS_UPDATE_FINISH with "filePath", BUS_UPDATE_ERROR. Stopping the service cancels
 * the download.
 */
class UpdateService : Service() {

    companion object {
        private const val DOWNLOAD_WHAT = 1001
    }

    private var downloadManager: DownloadManager? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val apkUrl = intent?.getStringExtra("apkUrl")
        if (apkUrl.isNullOrEmpty()) {
            RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_ERROR))
            stopSelf(startId)
            return START_NOT_STICKY
        }
        downloadManager = DownloadManager.getInstance(this, AppUtil.getAppCacheDir(this).absolutePath)
        downloadManager?.start(apkUrl, false, DOWNLOAD_WHAT, object : SimpleDownloadListener() {
            override fun onProgress(what: Int, progress: Int) {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_PROGRESS, Bundle().apply { putInt("progress", progress) }))
            }

            override fun onFinish(what: Int, filePath: String) {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_FINISH, Bundle().apply { putString("filePath", filePath) }))
                stopSelf(startId)
            }

            override fun onFailed(what: Int, msg: String?) {
                RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_ERROR))
                stopSelf(startId)
            }
        })
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        downloadManager?.cancel(DOWNLOAD_WHAT)
        super.onDestroy()
    }
}
