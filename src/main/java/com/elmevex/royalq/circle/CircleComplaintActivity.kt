/*
 * Screen for reporting a post or user, with a grid of fixed reasons, a free-text field with a
 * length counter and an optional picture. A picked gallery image is turned into a bitmap, saved as
 * a file in the app cache, shown as a thumbnail and then compressed, and the resulting path is
 * kept in imagePath. On confirm, the chosen reason and trimmed text are sent. When imagePath is
 * set, the image is uploaded first and its returned image_id is attached to the complaint request.
 * On success a toast is shown and the screen closes.
 */
package com.elmevex.royalq.circle

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.circle.adapter.ComplaintAdapter
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.ComplaintRequest
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.baselib.util.UriUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import kotlinx.android.synthetic.main.activity_circle_complaint.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * 举报帖子或用户
 */
class CircleComplaintActivity : BaseSwipeActivity() {

    /**
     * Target id read from EXTRA_ID; it is converted with toLong when the request is built, so it
     * must be numeric or null.
     */
    private var linkId: String? = null

    /**
     * Complaint type from EXTRA_TYPE, passed unchanged into ComplaintRequest.
     */
    private var type: String? = null

    /**
     * Read from EXTRA_USER; the start helper never sets this extra, so it is null for screens
     * opened through start.
     */
    private var imUsername: String? = null

    /**
     * Path of the image to upload, set only by the compression callbacks; it stays null until a
     * picked image finishes compressing, and a confirm before then sends no image.
     */
    private var imagePath: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_complaint
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        linkId = intent?.getStringExtra(EXTRA_ID)
        type = intent?.getStringExtra(EXTRA_TYPE)
        imUsername = intent?.getStringExtra(EXTRA_USER)
        // Six reason labels in display order; the adapter's complaintReason becomes the request
        // content, and confirm is enabled only after a grid item is tapped.
        val list = ArrayList<String>()
        list.add(resources.getString(R.string.report_reason1))
        list.add(resources.getString(R.string.report_reason2))
        list.add(resources.getString(R.string.report_reason3))
        list.add(resources.getString(R.string.report_reason4))
        list.add(resources.getString(R.string.report_reason5))
        list.add(resources.getString(R.string.other))
        val adapter = ComplaintAdapter(this, list)
        gv_reason.adapter = adapter
        gv_reason.setOnItemClickListener { _, _, pos, _ ->
            adapter.setSelection(pos)
            tv_confirm.isEnabled = true
        }
        edt_content.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 200, e.g. 37 typed characters display 37/200;
                // null text counts as 0.
                tv_length.text = "${s?.length ?: 0}/200"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        iv_image.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // Storage permissions are requested before the gallery picker opens; if they are
            // denied nothing happens. The pick result arrives in onActivityResult under
            // REQUEST_CODE_PICTURE.
            PermissionUtil.requestPermission(this, { success, _, _ ->
                if (success) {
                    try {
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(intent, REQUEST_CODE_PICTURE)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }, *arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE))
        }

        tv_confirm.setOnClickListener {
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            // The button is disabled before the reason check, so a press with no reason leaves it
            // disabled until a grid item is tapped again.
            tv_confirm.isEnabled = false
            val content = adapter.complaintReason
            if (content.isNullOrEmpty()) {
                return@setOnClickListener
            }
            complaint(content, edt_content.text.toString().trim())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with a non-null uri for this request code is handled; a cancelled
        // pick returns silently.
        if (resultCode == RESULT_OK && data != null && data.data != null && requestCode == REQUEST_CODE_PICTURE) {
            val uri = data.data!!
            //获取路径

            val path = getImagePath(uri)
            if (path.isNullOrEmpty()) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            }
            //转换为uri
            val newUri = UriUtils.getImageContentUri(this, path)
            if (newUri == null) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            }
            val bitmap = UriUtils.getBitmapFromUri(this, newUri)
            if (bitmap == null) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            }

            // The bitmap is written to a new file in the app cache, so the thumbnail and
            // compression work on a local copy.
            val file = UriUtils.getImageGalleryFile(AppUtil.getAppCacheDir(this), bitmap)
            if (file == null) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            } else {
                val p = file.absolutePath
                // Thumbnail with 5dp rounded corners.
                AppUtil.loadCornerImage(this, p, SizeUtils.dp2px(5f), iv_image)
                compressImage(file.absolutePath)
            }
        }
    }

    /**
     * Compresses asynchronously with Luban. The ignoreBy threshold is 100, gif paths are excluded
     * by the filter, and output goes to the cache dir. On error the uncompressed cache file path
     * is used instead, so imagePath is still set.
     */
    private fun compressImage(path: String) {
        //压缩
        Luban.with(this)
                .load(path)
                .ignoreBy(100)
                .setTargetDir(AppUtil.getAppCacheDir(this).absolutePath)
                .filter {
                    !it.isNullOrEmpty() && !it.toLowerCase().endsWith(".gif")
                }.setCompressListener(object : OnCompressListener {
                    override fun onSuccess(file: File?) {
                        imagePath = file!!.absolutePath
                    }

                    override fun onError(e: Throwable?) {
                        imagePath = path
                    }

                    override fun onStart() {
                    }

                })
                .launch()

    }

    /**
     * Builds one Observable for the whole submission. With an image, the upload runs first and
     * flatMap chains the complaint call using the image_id from its response, so if the upload
     * fails no complaint is sent. Without an image, the complaint is sent with a null image list.
     */
    private fun complaint(content: String, text: String) {
        showLoadingDialog()
        val o: Observable<JsonObject>
        if (!imagePath.isNullOrEmpty()) {
            val apiService = MemberHttpManager.getApiService()
            var image: File? = null
            try {
                image = File(imagePath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (image == null) {
                tv_confirm.isEnabled = true
                return
            }
            val requestFile = RequestBody.create(MediaType.parse("image/*"), image)
            val body = MultipartBody.Part.createFormData("file", image.name, requestFile)
            // Example: an upload response with image_id 42 yields an image list of [42].
            o = apiService.imageUp(body).flatMap {
                val imageId = it.get("image_id").asLong
                val list = ArrayList<Long>()
                list.add(imageId)
                HttpManager.getApiService()
                        .complaint(ComplaintRequest(type, linkId?.toLong(), content, text, list, imUsername))
            }
        } else {
            o = HttpManager.getApiService()
                    .complaint(ComplaintRequest(type, linkId?.toLong(), content, text, null, imUsername))
        }
        // Network work runs on the io scheduler and results arrive on the main thread.
        // bindToLifecycle ties the subscription to this activity, and doFinally hides the loading
        // dialog after either success or failure.
        o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).doFinally {
            dismissLoadingDialog()
            tv_confirm.isEnabled = false
        }.subscribe(object : DefaultObserver<JsonObject>() {
            override fun onSuccess(t: JsonObject) {
                showToast(this@CircleComplaintActivity, resources.getString(R.string.reported))
                finish()
            }
        })
    }

    companion object {

        /**
         * Matched in onActivityResult to recognise the gallery pick.
         */
        private const val REQUEST_CODE_PICTURE = 100

        const val EXTRA_ID = "extra_id"
        const val EXTRA_TYPE = "extra_type"
        const val EXTRA_USER = "extra_user"

        /**
         * Opens the screen with the target id and type only.
         */
        fun start(context: Context, linkId: String?, type: String) {
            val intent = Intent(context, CircleComplaintActivity::class.java)
            intent.putExtra(EXTRA_ID, linkId)
            intent.putExtra(EXTRA_TYPE, type)
            context.startActivity(intent)
        }
    }
}
