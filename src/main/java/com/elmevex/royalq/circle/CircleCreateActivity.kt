/*
 * Lets a user set up a new circle with a name, a description, a paid or free type, an avatar image
 * and protocol consent. On start it asks the server whether the user qualifies, and it closes the
 * page behind a dialog if not. Tapping the avatar picks a gallery image. The image is cropped
 * square by either the system crop screen or UCrop, then previewed, compressed with Luban and
 * stored in imagePath. Confirm is enabled only once all fields, consent and imagePath are present;
 * confirming uploads the image first and then creates the circle with the returned image id.
 */
package com.elmevex.royalq.circle

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.CircleOptionDialog
import com.elmevex.royalq.login.activity.WebActivity
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.CreateGroupRequest
import com.elmevex.royalq.module.GroupQuaBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.CustomLinkMovementMethod
import com.elmevex.royalq.util.TextViewLinkClickListener
import com.yalantis.ucrop.UCrop
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * Clicks on both avatar views and on the confirm button all go through the single onClick below.
 */
class CircleCreateActivity : BaseSwipeActivity(), View.OnClickListener {
    companion object {
        /**
         * onActivityResult dispatches on these request codes, so they must differ from each other
         * and from UCrop.REQUEST_CROP.
         */
        private const val REQUEST_CODE_PICTURE = 100
        private const val REQUEST_CODE_CUT = 101
    }

    /**
     * Path of the image that will be uploaded: the compressed file, or the uncompressed crop when
     * compression fails. It stays null until compression reports back, so the confirm button
     * cannot be enabled before then.
     */
    private var imagePath: String? = null
    /**
     * Output file handed to the system crop screen. It is read back when REQUEST_CODE_CUT returns,
     * because this code takes the cropped image from that file rather than from the result Intent.
     */
    private var cutPath: String? = null

    /**
     * Both text fields share this watcher. Only the after-change hook does anything: it rechecks
     * the confirm button on every edit.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            refreshBtnEnable()
        }
    }


    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        findViewById<EditText>(R.id.edt_name).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_info).addTextChangedListener(textWatcher)
        findViewById<CheckBox>(R.id.cb_protocol).setOnCheckedChangeListener { buttonView, isChecked ->
            refreshBtnEnable()
        }

        findViewById<ImageView>(R.id.iv_head_default).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_head).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener(this)

        // Links inside the protocol text open in WebActivity, with the URL passed under the
        // extra_url key.
        findViewById<TextView>(R.id.tv_protocol).movementMethod = CustomLinkMovementMethod(object : TextViewLinkClickListener {
            override fun onLinkClicked(link: String) {
                val intent = Intent(mContext, WebActivity::class.java)
                intent.putExtra("extra_url", link)
                startActivity(intent)
            }
        })
        // The protocol string resource is formatted with the article URL and parsed as HTML, so
        // its anchor becomes a clickable link.
        findViewById<TextView>(R.id.tv_protocol).text = HtmlCompat.fromHtml(getString(R.string.circle_protocol,"https://news.example/#/articles/494"), HtmlCompat.FROM_HTML_MODE_LEGACY)

        groupQua()
    }

    /**
     * Enables confirm only when name and description are non-empty, the protocol box is checked
     * and an image path exists. For example, filling both fields and ticking the box still leaves
     * it disabled until compression has set imagePath.
     */
    private fun refreshBtnEnable() {
        findViewById<TextView>(R.id.tv_confirm).isEnabled = !TextUtils.isEmpty(findViewById<EditText>(R.id.edt_name).text.toString())
                && !TextUtils.isEmpty(findViewById<EditText>(R.id.edt_info).text.toString()) && findViewById<CheckBox>(R.id.cb_protocol).isChecked && !imagePath.isNullOrEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or data-less results are ignored, so backing out of a pick or crop keeps the
        // previous avatar and imagePath.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                // UCrop's result arrives here, both from the newer-API path and from the fallback
                // below. The cropped Uri is turned into a file path and handed on for preview and
                // compression.
                UCrop.REQUEST_CROP -> {
                    val resultUri = UCrop.getOutput(data) ?: return
                    val path = getImagePath(resultUri) ?: return
                    uploadImage(path)
                }

                REQUEST_CODE_PICTURE -> {
                    when {
                        // Above Android 10 the crop goes straight to UCrop, which writes to a
                        // timestamp-named jpg in the app cache. A 200 by 200 aspect ratio is
                        // simply 1:1.
                        Build.VERSION.SDK_INT > Build.VERSION_CODES.Q -> {
                            val imageCacheDir = AppUtil.getAppCacheDir(this)
                            val destinationUri = Uri.fromFile(File(imageCacheDir, "${System.currentTimeMillis()}.jpg"))
                            if (destinationUri != null) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, destinationUri)
                            }
                            val uri = data.data ?: return
                            UCrop.of(uri, destinationUri).withAspectRatio(200f, 200f).start(this)
                        }

                        else -> {
                            // On Android 10 and below the system crop action is tried first. It
                            // asks for a square 200 by 200 pixel output written to a file rather
                            // than returned inline.
                            val intent = Intent("com.android.camera.action.CROP")
                            intent.putExtra("crop", true)
                            intent.putExtra("aspectX", 1)
                            intent.putExtra("aspectY", 1)
                            intent.putExtra("outputX", 200) // 返回数据的时候的X像素大小
                            intent.putExtra("outputY", 200)
                            intent.putExtra("scale", true)
                            intent.putExtra("return-data", false)
                            val uri = data.data

                            if (uri != null) {
                                intent.setDataAndType(uri, "image/*")
                            }

                            val imageCacheDir = AppUtil.getAppCacheDir(this)
                            val cutFile = File(imageCacheDir, "${System.currentTimeMillis()}.jpg")
                            // Stored before launching so that the REQUEST_CODE_CUT branch knows
                            // which file the crop screen wrote.
                            cutPath = cutFile.absolutePath
                            val outUri = Uri.fromFile(cutFile)
                            if (outUri != null) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
                            }
                            intent.putExtra("noFaceDetection", true) // 去除人脸识别
                            try {
                                startActivityForResult(intent, REQUEST_CODE_CUT)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                                if (uri != null) {
                                    UCrop.of(uri, outUri).withAspectRatio(200f, 200f).start(this)
                                }
                            }
                        }
                    }
                }

                // Result of the system crop screen. The image is read from cutPath, shown with 7dp
                // rounded corners, then compressed the same way as in uploadImage.
                REQUEST_CODE_CUT -> {
                    if (cutPath == null) {
                        return
                    }
                    findViewById<ImageView>(R.id.iv_head_default).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_head).visibility = View.VISIBLE
                    AppUtil.loadCornerImage(this, cutPath!!, SizeUtils.dp2px(7f), findViewById<ImageView>(R.id.iv_head))
                    // Luban skips compression for files under 100 KB and filters out GIF paths.
                    // The callback fires later, so imagePath and the button state update
                    // asynchronously.
                    Luban.with(this@CircleCreateActivity).load(cutPath).ignoreBy(100).setTargetDir(cacheDir.absolutePath).filter {
                        !TextUtils.isEmpty(it) && !it.lowercase().endsWith(".gif")
                    }.setCompressListener(object : OnCompressListener {
                        override fun onSuccess(file: File?) {
                            CircleCreateActivity@ imagePath = file!!.absolutePath
                            refreshBtnEnable()
                        }

                        override fun onStart() {
                        }

                        override fun onError(e: Throwable?) {
                            // On compression failure the uncompressed crop becomes imagePath, so
                            // the user can still submit.
                            CircleCreateActivity@ imagePath = cutPath
                            refreshBtnEnable()
                        }
                    }).launch()
                }
            }
        }
    }

    /**
     * No network upload happens here. It swaps the placeholder for a preview of path and
     * compresses the file into the cache directory, setting imagePath from the callback; the real
     * upload happens in createGroup.
     */
    private fun uploadImage(path: String) {

        findViewById<ImageView>(R.id.iv_head_default).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_head).visibility = View.VISIBLE
        AppUtil.loadCornerImage(this, path, SizeUtils.dp2px(7f), findViewById<ImageView>(R.id.iv_head))
        Luban.with(this@CircleCreateActivity).load(path).ignoreBy(100).setTargetDir(cacheDir.absolutePath).filter {
            !TextUtils.isEmpty(it) && !it.lowercase().endsWith(".gif")
        }.setCompressListener(object : OnCompressListener {
            override fun onSuccess(file: File?) {
                CircleCreateActivity@ imagePath = file!!.absolutePath
                refreshBtnEnable()
            }

            override fun onStart() {
            }

            override fun onError(e: Throwable?) {
                // On failure the original cropped path is used, matching the system-crop branch.
                CircleCreateActivity@ imagePath = path
                refreshBtnEnable()
            }
        }).launch()
    }

    override fun getLayoutId() = R.layout.activity_circle_create

    /**
     * The request runs on the io scheduler, delivers on the main thread and is disposed with the
     * activity's lifecycle. doFinally closes the loading dialog after success, error or disposal.
     */
    private fun groupQua() {
        showLoadingDialog()
        HttpManager.getApiService().groupQua().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).doFinally {
            dismissLoadingDialog()
        }.subscribe(object : ResponseObserver<GroupQuaBean?>() {
            override fun onSuccess(t: GroupQuaBean?) {
                // Without the qualification, show the requirements dialog and leave the page
                if (t == null || !t.qualification) {
                    // Missing or empty counts are shown as "0"; for example, a null response gives
                    // a dialog showing 0 orders and 0 profit. The dialog's callback finishes this
                    // activity.
                    var orderCount = t?.orderCount
                    var amount = t?.profit
                    if (TextUtils.isEmpty(orderCount)) {
                        orderCount = "0"
                    }
                    if (TextUtils.isEmpty(amount)) {
                        amount = "0"
                    }
                    CircleOptionDialog(this@CircleCreateActivity, orderCount!!, amount!!,
                            object : CircleOptionDialog.Callback {
                                override fun callback() {
                                    finish()
                                }
                            }).show()
                }
            }
        })
    }


    /**
     * Chains two requests. The image is posted as a multipart part named file, and the image_id
     * from that reply becomes the only entry of the image list. Only then is the group created.
     */
    private fun createGroup(name: String, info: String, type: String) {
        showLoadingDialog()
        val apiService = MemberHttpManager.getApiService()
        var file: File? = null
        // If imagePath is null, the !! throws, the exception is caught and file stays null. The
        // method then re-enables confirm and returns without sending a request.
        try {
            file = File(imagePath!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (file == null) {
            findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            return
        }
        val body = RequestBody.create(MediaType.parse("image/*"), file)
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        apiService.imageUp(part).flatMap { jsonObject ->
            val fileId = jsonObject["image_id"].asLong
            val images: MutableList<Long> = ArrayList()
            images.add(fileId)

            // The language sent with the group maps zh-HK to zh-TW; every other value, including
            // null, passes through unchanged.
            var uiLanguage = UserInfo.getInstance().userLanguage
            if (TextUtils.equals(uiLanguage, "zh-HK")) {
                uiLanguage = "zh-TW"
            }
            HttpManager.getApiService().createGroup(CreateGroupRequest(name, info, type, uiLanguage, images, false, 0))
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).compose(bindToLifecycle()).doFinally {
            dismissLoadingDialog()
            findViewById<TextView>(R.id.tv_confirm).isEnabled = true
        }.subscribe(object : ResponseObserver<String>() {
            // The string returned by createGroup is passed to CircleHomeActivity, and this page
            // then closes.
            override fun onSuccess(t: String?) {
                showToast(this@CircleCreateActivity,resources.getString(R.string.create_success))
                CircleHomeActivity.start(this@CircleCreateActivity,t)
                finish()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_head, R.id.iv_head_default -> {
                // The gallery opens only after both storage permissions are granted. A denial does
                // nothing, and a missing gallery app is only logged.
                PermissionUtil.requestPermission(this, { isGranted, _, _ ->
                    if (isGranted) {
                        try {
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            startActivityForResult(intent, REQUEST_CODE_PICTURE)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            }

            R.id.tv_confirm -> {
                // Name and description are sent with surrounding whitespace trimmed.
                val name = findViewById<EditText>(R.id.edt_name).text.toString().trim()
                val info = findViewById<EditText>(R.id.edt_info).text.toString().trim()

                // Any state other than the paid radio button being checked sends free.
                val type = if (findViewById<RadioButton>(R.id.rb_paid).isChecked) {
                    "paid"
                } else {
                    "free"
                }
                // A tap without an image path does nothing and leaves the button enabled.
                if (TextUtils.isEmpty(imagePath)) {
                    return
                }

                // Disabled before the request so repeated taps cannot submit twice. createGroup
                // re-enables it when the request finishes or cannot start.
                findViewById<TextView>(R.id.tv_confirm).isEnabled = false
                createGroup(name, info, type)
            }
        }
    }
}
