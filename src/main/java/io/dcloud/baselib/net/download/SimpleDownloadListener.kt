/*
 * Gives every DownloadListener callback an empty body, so subclasses override only the events they
 * need.
 */
package io.dcloud.baselib.net.download

abstract class SimpleDownloadListener : DownloadListener {
    override fun onStart(what: Int) {}
    override fun onProgress(what: Int, progress: Int) {}
    override fun onFinish(what: Int, filePath: String) {}
    override fun onFailed(what: Int, msg: String?) {}
    override fun onCancel(what: Int) {}
}
