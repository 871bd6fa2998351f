/*
 * Download lifecycle callbacks, each given the what value so that downloads can be told apart.
 */
package io.dcloud.baselib.net.download

interface DownloadListener {
    fun onStart(what: Int)

    fun onProgress(what: Int, progress: Int)

    fun onFinish(what: Int, filePath: String)

    fun onFailed(what: Int, msg: String?)

    fun onCancel(what: Int)
}
