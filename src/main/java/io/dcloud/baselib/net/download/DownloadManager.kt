/*
 * Downloads a URL into a file named from the URL's MD5 hash and extension, and resumes from the
 * bytes already on disk by sending a Range header. start runs the whole transfer on an IO thread.
 * It first asks for the full length with a plain request. It then either reports the existing file
 * as finished, or opens a ranged call, registers it under the caller's what id in mCallSparseArray
 * and streams the body through saveFile. cancel and cancelAll cancel the calls held in that shared
 * map, and the read loop checks for cancellation between chunks.
 */
package io.dcloud.baselib.net.download

import android.content.Context
import android.util.Log
import android.util.SparseArray
import android.webkit.MimeTypeMap

import io.dcloud.baselib.rx.RxScheduler
import io.dcloud.baselib.util.EncryptUtils

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

class DownloadManager {
    /**
     * A null or empty directory falls back to the app's internal files directory, and a given path
     * is created with its parents when missing. The one client built here has a 15-second connect
     * timeout and logs full bodies.
     */
    constructor(context: Context, downloadDir: String? = null) {
        var downloadDir = downloadDir
        if (downloadDir.isNullOrEmpty()) {
            downloadDir = context.filesDir.absolutePath
        } else {
            val dir = File(downloadDir)
            if (!dir.exists() || !dir.isDirectory) {
                dir.mkdirs()
            }
        }
        this.downloadDir = downloadDir

        val builder = OkHttpClient.Builder()
        builder.connectTimeout(15, TimeUnit.SECONDS)
        val logging = HttpLoggingInterceptor()
        logging.setLevel(HttpLoggingInterceptor.Level.BODY)
        builder.addInterceptor(logging)
        okHttpClient = builder.build()
    }

    var downloadDir: String? = null
    private var okHttpClient: OkHttpClient? = null
    /**
     * Maps each what id to its running Call. Every access locks the map itself, because start's IO
     * thread and cancel callers use it concurrently.
     */
    private val mCallSparseArray = SparseArray<Call>()

    companion object {

        private var instance: DownloadManager? = null

        // Only the first call's context and directory are used. Later calls get that same
        // instance, whatever they pass.
        fun getInstance(context: Context, downloadDir: String? = null): DownloadManager {
            if (instance == null) {
                synchronized(DownloadManager::class.java) {
                    if (instance == null) {
                        instance = DownloadManager(context, downloadDir)
                    }
                }
            }
            return instance!!
        }

        private val TAG = "DownloadManager"
    }

    /**
     * The same URL always maps to the same file, which lets a later start find a partial download;
     * e.g. a URL ending in a.apk gives downloadDir/<md5 of url>.apk.
     */
    private fun getFilePath(url: String): String {
        val fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url)
        return (downloadDir + File.separator
                + EncryptUtils.encryptMD5ToString(url) + "." + fileExtensionFromUrl)
    }

    /**
     * Uses a fresh default client with no Range header, so the length is the full file size. A
     * failed response yields 0, and an unknown body length yields -1.
     */
    @Throws(Exception::class)
    private fun getContentLength(downloadUrl: String): Long {
        val httpClient = OkHttpClient()
        val requestBuild: Request.Builder = Request.Builder().url(downloadUrl)
        val request = requestBuild.build()
        val response = httpClient.newCall(request).execute()
        if (response != null && response.isSuccessful) {
            val contentLength = response.body()!!.contentLength()
            response.body()!!.close()
            return contentLength
        }
        response?.close()
        return 0
    }

    /**
     * onStart runs on the caller's thread. Afterwards onFinish, onFailed or onCancel is posted to
     * the UI thread.
     */
    fun start(url: String, deleteOld: Boolean, what: Int, downloadListener: DownloadListener?) {
        Log.d(TAG, "onStart: $what, url: $url")
        downloadListener?.onStart(what)
        RxScheduler.doOnIOThread(object : RxScheduler.IOTask {
            override fun doOnIOThread() {
                var inputStream: InputStream? = null
                var saveFile: RandomAccessFile? = null
                var call: Call? = null
                val filePath = getFilePath(url)
                val file = File(filePath)
                try {
                    val downloadLength = if (file.exists()) file.length() else 0L
                    // Resume from the end of the local file, or from the start when it gets replaced
                    var startPosition = 0L
                    val contentLength = getContentLength(url)
                    // A local file whose size equals the server's full length counts as complete.
                    // With deleteOld it is removed and fetched again from byte 0; otherwise it is
                    // reported finished without a request. Any other size becomes the resume
                    // offset.
                    if (contentLength > 0 && contentLength == downloadLength) {
                        if (deleteOld) {
                            file.delete()
                        } else {
                            Log.d(TAG, "onFinish: $what, path: $filePath")
                            downloadListener?.let {
                                RxScheduler.doOnUIThread(object : RxScheduler.UITask {
                                    override fun doOnUIThread() {
                                        it.onFinish(what, filePath)
                                    }
                                })
                            }
                            synchronized(mCallSparseArray) { mCallSparseArray.remove(what) }
                            return
                        }
                    } else {
                        startPosition = downloadLength
                    }
                    // The open-ended range asks for everything from the offset; e.g. 400 bytes on
                    // disk gives bytes=400-.
                    val request = Request.Builder()
                        .url(url)
                        .addHeader("RANGE", "bytes=" + startPosition + "-")
                        .build()
                    call = okHttpClient!!.newCall(request)
                    // The call is registered before execute, so cancel can abort it while it
                    // connects or streams.
                    synchronized(mCallSparseArray) { mCallSparseArray.put(what, call) }
                    val response = call!!.execute()
                    if (response != null && response.isSuccessful) {
                        // A reply other than 206 ignored the range and carries the whole file.
                        if (response.code() != 206) {
                            startPosition = 0L
                        }
                        inputStream = response.body()!!.byteStream()
                        // "rw" opens or creates the file; setLength cuts it to startPosition, so
                        // earlier bytes are kept and new bytes are written after them.
                        saveFile = RandomAccessFile(file, "rw")
                        saveFile.setLength(startPosition)
                        saveFile.seek(startPosition)
                        this@DownloadManager.saveFile(
                            what,
                            call,
                            startPosition,
                            contentLength,
                            inputStream,
                            saveFile,
                            downloadListener
                        )
                        // A cancelled call leaves the read loop without an exception, so it falls
                        // through to the onCancel report below.
                        if (!call.isCanceled) {
                            Log.d(TAG, "onFinish: $what")
                            downloadListener?.let {
                                RxScheduler.doOnUIThread(object : RxScheduler.UITask {
                                    override fun doOnUIThread() {
                                        it.onFinish(what, filePath)
                                    }
                                })
                            }
                            return
                        }
                    } else {
                        // On a non-2xx reply the partial file stays on disk.
                        response?.close()
                        Log.d(TAG, "onFailed: $what, path: $filePath")
                        downloadListener?.let {
                            RxScheduler.doOnUIThread(object : RxScheduler.UITask {
                                override fun doOnUIThread() {
                                    it.onFailed(what, "http connect error")
                                }
                            })
                        }
                        return
                    }
                    Log.d(TAG, "onCancel: $what")
                    downloadListener?.let {
                        RxScheduler.doOnUIThread(object : RxScheduler.UITask {
                            override fun doOnUIThread() {
                                it.onCancel(what)
                            }
                        })
                    }
                } catch (e: Exception) {
                    // Cancelling during execute or read throws here, so the call's cancel flag
                    // decides between reporting a cancel and a failure.
                    if (call?.isCanceled == true) {
                        Log.d(TAG, "onCancel: $what")
                        downloadListener?.let {
                            RxScheduler.doOnUIThread(object : RxScheduler.UITask {
                                override fun doOnUIThread() {
                                    it.onCancel(what)
                                }
                            })
                        }
                    } else {
                        e.printStackTrace()
                        Log.d(TAG, "onFailed: " + what + ", e: " + e.message)
                        downloadListener?.let {
                            RxScheduler.doOnUIThread(object : RxScheduler.UITask {
                                override fun doOnUIThread() {
                                    it.onFailed(what, e.message)
                                }
                            })
                        }
                    }
                } finally {
                    // This runs on every path, so no finished, failed or cancelled id stays in the
                    // map.
                    synchronized(mCallSparseArray) { mCallSparseArray.remove(what) }
                    try {
                        inputStream?.close()
                        saveFile?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    @Throws(Exception::class)
    private fun saveFile(
        what: Int, call: Call, downloadLength: Long, contentLength: Long,
        inputStream: InputStream, saveFile: RandomAccessFile, downloadListener: DownloadListener?
    ) {
        // Copies in 1 KB chunks. total counts only this session's bytes, so the resume offset is
        // added back for progress.
        val b = ByteArray(1024)
        var len = 0
        var total: Long = 0
        while (!call.isCanceled && inputStream.read(b).also { len = it } != -1) {
            total += len
            saveFile.write(b, 0, len)
            // With an unknown length (0 or -1), bytes are still written but no progress is posted.
            if (contentLength <= 0) continue
            // This is the percent of the full file: offset 400, total 100 and length 1000 give
            // (100+400)*100/1000 = 50.
            val progress = ((total + downloadLength) * 100 / contentLength).toInt()
            Log.d(TAG, "onProgress: $what -- $progress")
            downloadListener?.let {
                RxScheduler.doOnUIThread(object : RxScheduler.UITask {
                    override fun doOnUIThread() {
                        it.onProgress(what, progress)
                    }
                })
            }
        }
    }

    /**
     * Cancelling makes the IO thread stop reading and report onCancel. An id with no running call
     * is ignored.
     */
    fun cancel(what: Int) {
        synchronized(mCallSparseArray) {
            val call = mCallSparseArray[what]
            if (call != null) {
                call.cancel()
                mCallSparseArray.remove(what)
            }
        }
    }

    /**
     * Cancels each registered call by index, then empties the map. The loop runs size times, so
     * valueAt stays in range.
     */
    fun cancelAll() {
        synchronized(mCallSparseArray) {
            val size = mCallSparseArray.size()
            if (size > 0) {
                var i = 0
                while (true) {
                    mCallSparseArray.valueAt(i).cancel()
                    val j = i + 1
                    if (j >= size) {
                        break
                    }
                    i = j
                }
            }
            mCallSparseArray.clear()
        }
    }
}
