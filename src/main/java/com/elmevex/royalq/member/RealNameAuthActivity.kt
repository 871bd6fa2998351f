/*
 * Drives a real-name verification screen: on start it fetches the latest verification record and
 * shows either a result panel or an entry form, prefilling the form when that record was rejected.
 * Each ID photo tile opens a gallery pick once storage permission is granted. The picked image is
 * copied to the cache directory, compressed with Luban and uploaded, and the returned image id is
 * kept in frontName or backName. Confirm needs a name, an ID number and both image ids, and it
 * edits the rejected record when one was loaded or creates a new one otherwise. Every network call
 * runs on an IO thread, reports on the main thread, is bound to the activity lifecycle and hides
 * the loading dialog when it ends.
 */
package com.elmevex.royalq.member

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.CertificationBean
import com.elmevex.royalq.util.AppUtil

import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.UriUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.CompressionPredicate
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class RealNameAuthActivity : BaseSwipeActivity() {
    /**
     * Server image id of the front photo. It is set by a successful upload or taken from a
     * rejected record, and confirm refuses to submit while it is null or empty.
     */
    private var frontName : String? = null
    private var backName : String? = null
    /**
     * Id of a rejected record loaded by certification(), otherwise -1. submitCertification edits
     * that record only when this value is greater than 0.
     */
    private var rejectedRecordId : Long = -1

    companion object {
        /**
         * Passed to the gallery pick and returned in onActivityResult, so compressImage and fileUp
         * know which tile and which id field the image belongs to.
         */
        private const val REQUEST_CODE_FRONT = 100
        private const val REQUEST_CODE_BACK = 101
    }

    override fun init(savedInstanceState : Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // Fetching the status before wiring the listeners lets the correct panel and any
        // rejected-record prefill appear as soon as the response arrives.
        certification()
        findViewById<ImageView>(R.id.iv_front).setOnClickListener {
            // The two list arguments of the permission callback are ignored, and the picker opens
            // only when isGrantAll is true.
            PermissionUtil.requestPermission(this, { isGrantAll : Boolean, _ : List<String>, _ : List<String> ->
                if (isGrantAll) {
                    // If no app handles ACTION_PICK for images, the exception is only logged, so
                    // the tap does nothing visible.
                    try {
                        val intent = Intent()
                        intent.type = "image/*"
                        intent.action = Intent.ACTION_PICK
                        startActivityForResult(intent, REQUEST_CODE_FRONT)
                    } catch (e : ActivityNotFoundException) {
                        e.printStackTrace()
                    }

                }
            }, *arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }

        // Same flow as the front tile; only REQUEST_CODE_BACK differs, which routes the result
        // into backName and iv_back.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            PermissionUtil.requestPermission(this, { isGrantAll : Boolean, _ : List<String>, _ : List<String> ->
                if (isGrantAll) {
                    try {
                        val intent = Intent()
                        intent.type = "image/*"
                        intent.action = Intent.ACTION_PICK
                        startActivityForResult(intent, REQUEST_CODE_BACK)
                    } catch (e : ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }, *arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }

        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Rapid repeated taps are dropped before any validation runs.
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val name = findViewById<EditText>(R.id.edt_name).text.toString()
            if (name.isEmpty()) {
                showToast(this, getString(R.string.plz_name))
                return@setOnClickListener
            }

            val idNumber = findViewById<EditText>(R.id.edt_id_number).text.toString()
            if (idNumber.isEmpty()) {
                showToast(this, getString(R.string.plz_id_number))
                return@setOnClickListener
            }

            // An upload that fails leaves any earlier id in place, so a previously uploaded or
            // prefilled photo still counts here.
            if (frontName.isNullOrEmpty() || backName.isNullOrEmpty()) {
                showToast(this, getString(R.string.plz_upload_auth_photo))
                return@setOnClickListener
            }

            // Ids are joined front first, e.g. "a1" and "b2" give "a1,b2". certification() splits
            // a rejected record's pictures back in this order.
            submitCertification("$frontName,$backName", name, idNumber)
        }
    }

    /**
     * Loads the user's verification records and uses the first one to choose the screen state.
     * This is the only place rejectedRecordId is set.
     */
    private fun certification() {
        showLoadingDialog()
        MemberHttpManager.getApiService().certification()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t : JsonObject) {
                        val dateObj = t.getAsJsonObject("data")
                        // A missing data object or list falls back to "[]", and a parse error
                        // yields null. Both cases end in the plain entry form.
                        val list : List<CertificationBean>? = try {
                            val gson = Gson()
                            val jsonStr = dateObj?.getAsJsonArray("list")?.toString() ?: "[]"
                            gson.fromJson<List<CertificationBean>?>(jsonStr, object : TypeToken<List<CertificationBean>>() {}.type)
                        } catch (e : Exception) {
                            e.printStackTrace()
                            null
                        }
                        val bean = if (!list.isNullOrEmpty()) {
                            list[0]
                        } else {
                            null
                        }
                        // A PASS record also marks the cached user as verified and saves that
                        // change before showing the result panel.
                        if (bean?.status == "PASS") {
                            UserInfo.getInstance().getUserBean()?.certification_verified = 1
                            UserInfo.getInstance().updateUserInfo()
                            findViewById<LinearLayout>(R.id.ll_not_certified).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_certify).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_name).text = bean.name
                            findViewById<TextView>(R.id.tv_id_number).text = OtherUtils.idMask(bean.id_number)
                            findViewById<TextView>(R.id.tv_certify_text).text = getString(R.string.successful_certification)
                            findViewById<TextView>(R.id.tv_status).text = getString(R.string.already_verified)
                        } else if (bean?.status == "APPLY") {
                            findViewById<LinearLayout>(R.id.ll_not_certified).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.ll_certify).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_name).text = bean.name
                            findViewById<TextView>(R.id.tv_id_number).text = OtherUtils.idMask(bean.id_number)
                            findViewById<TextView>(R.id.tv_certify_text).text = getString(R.string.under_review_tips)
                            findViewById<TextView>(R.id.tv_status).text = getString(R.string.under_review)
                        } else {
                            findViewById<LinearLayout>(R.id.ll_not_certified).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.ll_certify).visibility = View.GONE
                            if (bean?.status == "NOPASS") {
                                // Keeping this id makes the next submit call editCertification
                                // with it instead of creating a new record.
                                rejectedRecordId = bean.id
                                findViewById<EditText>(R.id.edt_name).setText(bean.name)
                                findViewById<EditText>(R.id.edt_id_number).setText(bean.id_number)
                                // For example, "a1,b2" sets the front id to a1 and the back id to
                                // b2 and loads both previews. A value with no comma fills only the
                                // front.
                                val picturesArray = bean.pictures.split(",");
                                if (picturesArray.size > 0) {
                                    frontName = picturesArray[0]
                                    Glide.with(this@RealNameAuthActivity).load("https://api.app.example/sso/image/${frontName}").into(findViewById<ImageView>(R.id.iv_front))
                                }

                                if (picturesArray.size > 1) {
                                    backName = picturesArray[1]
                                    Glide.with(this@RealNameAuthActivity).load("https://api.app.example/sso/image/${backName}").into(findViewById<ImageView>(R.id.iv_back))
                                }
                                // The server's remark is inserted into the rejection message, and
                                // the confirm button just closes the dialog.
                                AlertDialog.Builder(this@RealNameAuthActivity).setMessage(String.format(getString(R.string.real_name_nopass), bean.remark))
                                        .setPositiveButton(getString(R.string.confirm), null).show()
                            }
                        }

                    }
                })
    }

    /**
     * A cancelled pick or an empty result is ignored. The image then goes through a path, a
     * content Uri, a bitmap and a cache file, and a null at any step shows the picker error toast
     * and stops.
     */
    override fun onActivityResult(requestCode : Int, resultCode : Int, data : Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            val imgUri = data.data
            var bitmap : Bitmap? = null
            val imgPath = getImagePath(imgUri!!)
            if (imgPath.isNullOrEmpty()) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            }
            val uri = UriUtils.getImageContentUri(this, imgPath)
            if (uri == null) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            }
            bitmap = UriUtils.getBitmapFromUri(this, uri)
            if (bitmap == null) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            }
            val file = UriUtils.getImageGalleryFile(AppUtil.getAppCacheDir(this), bitmap)
            if (file == null) {
                showToast(this, resources.getString(R.string.picker_image_error))
                return
            }
            // requestCode is passed along unchanged so the later upload result reaches the right
            // tile and id field.
            compressImage(file.absolutePath, requestCode)

        }
    }

    override fun getLayoutId() : Int {
        return R.layout.activity_real_name_auth
    }

    private fun compressImage(path : String, requestCode : Int) {
        // Any request code other than REQUEST_CODE_BACK maps to the front tile.
        val imageView = if (requestCode == REQUEST_CODE_BACK) findViewById<ImageView>(R.id.iv_back) else findViewById<ImageView>(R.id.iv_front)
        Luban.with(this)
                .load(path)
                .ignoreBy(100)
                .setTargetDir(AppUtil.getAppCacheDir(this).absolutePath)
                // GIFs and empty paths are not compressed
                .filter(object : CompressionPredicate {
                    override fun apply(path : String?) : Boolean {
                        return !(path.isNullOrEmpty()) && !(path.toLowerCase().endsWith(".gif"))
                    }
                })
                .setCompressListener(object : OnCompressListener {
                    override fun onStart() {

                    }

                    // The compressed file is uploaded in place of the cache copy.
                    override fun onSuccess(file : File) {
                        val realPath = file.absolutePath
                        fileUp(realPath, imageView, requestCode)
                    }

                    // If compression fails, the uncompressed cache file is uploaded instead, so a
                    // failure here doesn't block the photo.
                    override fun onError(e : Throwable?) {
                        fileUp(path, imageView, requestCode)
                    }
                }).launch()
    }

    /**
     * Uploads one image as multipart part "file" and, on success, shows the local file in the tile
     * and stores the returned image id.
     */
    private fun fileUp(path : String, imageView : ImageView, requestCode : Int) {
        val file = File(path)
        val requestFile = RequestBody.create(MediaType.parse("image/*"), file)
        // The file name is sent without its extension, e.g. "IMG_1.jpg" becomes "IMG_1".
        val body = MultipartBody.Part.createFormData("file", file.name.substring(0, file.name.lastIndexOf(".")), requestFile)
        showLoadingDialog()
        MemberHttpManager.getApiService().imageUp(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t : JsonObject) {
                        // The preview changes only after the upload succeeds, so a failed upload
                        // leaves the old image and the old id together.
                        Glide.with(this@RealNameAuthActivity).load(path).into(imageView)
                        when (requestCode) {
                            REQUEST_CODE_FRONT -> {
                                // The id is read from the top level of the response, not from a
                                // data object.
                                frontName = t.get("image_id").asString
                            }

                            REQUEST_CODE_BACK -> {
                                backName = t.get("image_id").asString
                            }
                        }
                    }
                })
    }

    /**
     * Sends the form and, on success, switches to the under-review panel using the values just
     * entered, without fetching the status again.
     */
    private fun submitCertification(pictures : String, name : String, idNumber : String) {
        showLoadingDialog()
        // The button stays disabled until doFinally runs, which blocks a duplicate submit while
        // the request is in flight.
        findViewById<TextView>(R.id.tv_confirm).isEnabled = false
        val requestJson = JsonObject()
        requestJson.addProperty("pictures", pictures)
        requestJson.addProperty("name", name)
        requestJson.addProperty("id_number", idNumber)
        // appeal is always sent as false.
        requestJson.addProperty("appeal", false)
        val apiService = MemberHttpManager.getApiService()
        // A rejected record loaded earlier is edited by its id; otherwise a new record is created.
        val observable = if (rejectedRecordId > 0) {
            requestJson.addProperty("id", rejectedRecordId)
            apiService.editCertification(requestJson)
        } else {
            apiService.submitCertification(requestJson)
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog()
                    findViewById<TextView>(R.id.tv_confirm).isEnabled = true
                }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    // The panel is filled from the submitted name and masked ID number, matching
                    // what certification() would show for an APPLY record.
                    override fun onSuccess(t : JsonObject) {
                        findViewById<LinearLayout>(R.id.ll_not_certified).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_certify).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_name).text = name
                        findViewById<TextView>(R.id.tv_id_number).text = OtherUtils.idMask(idNumber)
                        findViewById<TextView>(R.id.tv_certify_text).text = getString(R.string.under_review_tips)
                        findViewById<TextView>(R.id.tv_status).text = getString(R.string.under_review)

                    }
                })
    }

}
