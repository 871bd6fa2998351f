/*
 * Shows a group's icon, name and description and lets only the group's owner edit and save them.
 * The icon is changed by picking a gallery image, cropping it to a square and compressing it; the
 * result is kept in imagePath. Saving sends the edited fields to the server through createGroup,
 * after first uploading the new image if there is one. On success the chat team's name and
 * description are updated too, and RESULT_OK is returned to the launching screen. A user who is
 * not the owner sees read-only fields, and their taps on the icon and confirm views do nothing.
 */
package com.elmevex.royalq.circle

import android.Manifest
import android.app.Activity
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.elmevex.royalq.R
import com.elmevex.royalq.api.ApiService
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberApiService
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.CreateGroupRequest
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.AppUtil
import com.yalantis.ucrop.UCrop
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.Serializable
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

class CircleInfoActivity : BaseSwipeActivity() {

    /**
     * Group being shown, read from the launch intent; when null, refreshGroup and updateGroup do
     * nothing and every field keeps its layout defaults.
     */
    private var groupBean: GroupBean? = null

    override fun getLayoutId(): Int = R.layout.activity_circle_info

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent()
        setStatusBarMode(this, true)
        // The cast is to a nullable type, so a missing extra yields null instead of throwing.
        groupBean = intent?.getSerializableExtra(EXTRA_BEAN) as GroupBean?
        refreshGroup()


        findViewById<EditText>(R.id.edt_name).addTextChangedListener(textWatcher)
        findViewById<EditText>(R.id.edt_info).addTextChangedListener(textWatcher)
        findViewById<ImageView>(R.id.iv_icon).setOnClickListener {
            // Ownership check: only the user whose id equals the group's userId may change the
            // icon.
            if (groupBean?.userId != UserInfo.getInstance().userBean?.id) return@setOnClickListener

            // The gallery picker opens only after storage permissions are granted; a denial leaves
            // the icon unchanged.
            PermissionUtil.requestPermission(
                this,
                { granted, _, _ ->
                    if (granted) {
                        try {
                            // The picked image comes back through onActivityResult with
                            // REQUEST_CODE_PICTURE, which starts the crop step.
                            startActivityForResult(
                                Intent(
                                    "android.intent.action.PICK",
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                ), REQUEST_CODE_PICTURE
                            )
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // Repeats the ownership check from the icon click, so taps by other users are ignored.
            if (groupBean?.userId != UserInfo.getInstance().userBean?.id) return@setOnClickListener
            if (OtherUtils.isFastClick()) {
                return@setOnClickListener
            }
            val s: String = findViewById<EditText>(R.id.edt_name).text.toString().trim()
            val i: String = findViewById<EditText>(R.id.edt_info).text.toString().trim()
            // The button stays disabled while the request runs and is re-enabled by doFinally in
            // updateGroup.
            findViewById<TextView>(R.id.tv_confirm).isEnabled = false
            updateGroup(s, i)
        }
    }

    /**
     * Fills the views from groupBean and switches editing on or off depending on whether the
     * current user owns the group.
     */
    private fun refreshGroup() {
        groupBean?.let {
            // With no pictures a default head drawable is shown; otherwise the first picture id is
            // appended to a fixed image base URL.
            if (it.pictures.isNullOrEmpty()) {
                AppUtil.loadCornerImage(
                    this,
                    R.drawable.ic_default_head,
                    SizeUtils.dp2px(5f),
                    findViewById(R.id.iv_icon)
                )
            } else {
                AppUtil.loadCornerImage(
                    this,
                    "https://api.circles.example/sso/image/" + it.pictures!![0],
                    SizeUtils.dp2px(5f),
                    findViewById(R.id.iv_icon)
                )
            }

            findViewById<EditText>(R.id.edt_name).setText(it.name)
            findViewById<EditText>(R.id.edt_info).setText(it.info)
            // For the owner the name and info fields become editable and the confirm view is
            // shown; for everyone else they are disabled and confirm is hidden.
            if (it.userId == UserInfo.getInstance().userBean?.id) {
                findViewById<ImageView>(R.id.iv_name_next).visibility = View.VISIBLE
                findViewById<EditText>(R.id.edt_info).isEnabled = true
                findViewById<EditText>(R.id.edt_name).isEnabled = true
                findViewById<TextView>(R.id.tv_confirm).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.iv_name_next).visibility = View.GONE
                findViewById<EditText>(R.id.edt_info).isEnabled = false
                findViewById<EditText>(R.id.edt_name).isEnabled = false
                findViewById<TextView>(R.id.tv_confirm).visibility = View.GONE
            }
        }
    }

    /**
     * Builds one observable that ends in createGroup. It carries the group's id, chatId and other
     * settings, so the call saves the existing group rather than a new one.
     */
    private fun updateGroup(name: String, info: String) {
        if (groupBean == null) return
        showLoadingDialog()
        // With no new image, the group's current pictures and lang are sent unchanged, and a null
        // picture list becomes an empty one.
        val mObservable = if (imagePath.isNullOrEmpty()) {
            val apiService: ApiService = HttpManager.getApiService()
            apiService.createGroup(
                CreateGroupRequest(
                    name,
                    info,
                    groupBean!!.type,
                    groupBean!!.lang,
                    groupBean!!.pictures ?: ArrayList(),
                    groupBean!!.memExamine,
                    groupBean!!.articlePower,
                    groupBean!!.id.toLong(),
                    groupBean!!.chatId
                )
            )
        } else {
            // A new image is uploaded first as a multipart "file" part, and the group update is
            // chained after it with flatMap.
            val apiService: MemberApiService = MemberHttpManager.getApiService()
            var file: File? = null
            var body: RequestBody
            try {
                file = File(imagePath!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (file == null) return

            body = RequestBody.create(MediaType.parse("image/*"), file)

            var mPart: MultipartBody.Part?
            mPart = MultipartBody.Part.createFormData("file", file.name, body)

            apiService.imageUp(mPart).flatMap { jsonObject ->
                val imgId = jsonObject["image_id"].asLong
                val array = ArrayList<Long>()

                array.add(imgId)

                // On this path the current user's language is sent rather than the group's stored
                // lang.
                val userLanguage = UserInfo.getInstance().userLanguage

                val apiService: ApiService = HttpManager.getApiService()
                apiService.createGroup(
                    CreateGroupRequest(
                        name,
                        info,
                        groupBean!!.type,
                        userLanguage,
                        array,
                        groupBean!!.memExamine,
                        groupBean!!.articlePower,
                        groupBean!!.id.toLong(),
                        groupBean!!.chatId
                    )
                )
            }
        }

        // The network work runs on the io scheduler and results arrive on the main thread.
        // bindToLifecycle ties the subscription to the activity's lifecycle. doFinally hides the
        // loader and re-enables confirm on success, error or disposal.
        mObservable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                findViewById<TextView>(R.id.tv_confirm).isEnabled = true
            }
            .subscribe(object : ResponseObserver<String>() {
                override fun onSuccess(t: String) {
                    showToast(resources.getString(R.string.edit_success))

                    // The team name and introduction are updated only for groups with a chatId;
                    // the update's result is not awaited before the screen closes.
                    if (!groupBean?.chatId.isNullOrEmpty()) {
                        val map = HashMap<TeamFieldEnum, Serializable>()
                        map[TeamFieldEnum.Name] = name
                        map[TeamFieldEnum.Introduce] = info

                        val service: TeamService = NIMClient.getService(TeamService::class.java)
                        service.updateTeamFields(groupBean!!.chatId, map)
                    }

                    // RESULT_OK tells the caller of start that the group was saved.
                    setResult(RESULT_OK)
                    finish()
                }
            })
    }

    /**
     * Shared by both text fields: confirm is enabled only while name and info both contain text.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            findViewById<TextView>(R.id.tv_confirm).isEnabled =
                findViewById<EditText>(R.id.edt_name).text.isNotEmpty() && findViewById<EditText>(R.id.edt_info).text.isNotEmpty()
        }
    }

    companion object {
        private const val EXTRA_BEAN = "extra_bean"
        private const val REQUEST_CODE_PICTURE = 100
        private const val REQUEST_CODE_CUT = 101

        /**
         * Opens this screen for a result; the caller gets RESULT_OK back after a successful save.
         */
        fun start(activity: Activity, bean: GroupBean?, requestCode: Int) {
            val intent = Intent(activity, CircleInfoActivity::class.java)
            intent.putExtra(EXTRA_BEAN, bean)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Path of the final, compressed icon; updateGroup uploads it when it is non-empty.
     */
    private var imagePath: String? = null
    /**
     * Output file of the system crop intent, read back when REQUEST_CODE_CUT returns.
     */
    private var cutPath: String? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or empty results are ignored, so the current icon and imagePath stay as they
        // were.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                100 -> {
                    val dataUri: Uri?
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

                        dataUri = Uri.fromFile(
                            File(
                                AppUtil.getAppCacheDir(this),
                                "${System.currentTimeMillis()}.jpg"
                            )
                        )
                        var output: Uri? = null
                        if (dataUri != null) {
                            output = dataUri
                            intent.putExtra("output", output)
                        }

                        // An aspect ratio of 200:200 forces a square crop.
                        if (data.data != null) UCrop.of(
                            data.data!!,
                            output!!
                        ).withAspectRatio(200f, 200f).start(this)
                    } else {
                        // The system crop asks for a 1:1 crop scaled to 200x200 pixels and written
                        // to the output file; return-data false means no bitmap is returned in the
                        // result.
                        val intent = Intent("com.android.camera.action.CROP")
                        intent.putExtra("crop", true)
                        intent.putExtra("aspectX", 1)
                        intent.putExtra("aspectY", 1)
                        intent.putExtra("outputX", 200)
                        intent.putExtra("outputY", 200)
                        intent.putExtra("scale", true)
                        intent.putExtra("return-data", false)
                        if (data.data != null) intent.setDataAndType(data.data, "image/*")
                        val file = File(AppUtil.getAppCacheDir(this), "${System.currentTimeMillis()}.jpg")
                        // Saved so the REQUEST_CODE_CUT branch can find the cropped file.
                        cutPath = file.absolutePath
                        dataUri = Uri.fromFile(file)
                        var output: Uri? = null
                        if (dataUri != null) {
                            output = dataUri
                            intent.putExtra("output", output)
                        }
                        intent.putExtra("noFaceDetection", true)
                        try {
                            startActivityForResult(intent, REQUEST_CODE_CUT)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            // Used when no app handles the system crop action; it goes to UCrop
                            // with the same output URI.
                            if (data.data != null) UCrop.of(
                                data.data!!,
                                output!!
                            ).withAspectRatio(200f, 200f).start(this)
                        }
                    }
                }

                101 -> {
                    // Without a recorded crop target there is nothing to show or compress.
                    if (cutPath == null) return
                    AppUtil.loadCornerImage(
                        this,
                        cutPath!!,
                        SizeUtils.dp2px(5f),
                        findViewById(R.id.iv_icon)
                    )

                    // Compression runs asynchronously, and imagePath keeps its previous value
                    // until onSuccess or onError fires. Files under 100 KB are left uncompressed,
                    // and the filter skips empty paths and .gif files.
                    Luban.with(this)
                        .load(cutPath) // 传入要压缩的图片
                        .ignoreBy(100)
                        .setTargetDir(cacheDir.absolutePath)
                        .filter { path: String? ->
                            !(TextUtils.isEmpty(path) || path!!.lowercase().endsWith(".gif"))
                        }
                        .setCompressListener(object : OnCompressListener {
                            override fun onStart() {}
                            override fun onSuccess(file: File) {
                                imagePath = file.absolutePath
                            }

                            override fun onError(e: Throwable) {
                                // If compression fails, the uncompressed crop is uploaded instead.
                                imagePath = cutPath
                            }
                        }).launch()
                }

                // UCrop 裁剪结果
                69 -> {
                    // A missing output URI or an unresolved path ends handling without touching
                    // the icon.
                    val imageUri: Uri = UCrop.getOutput(data) ?: return
                    val imagePath = getImagePath(imageUri) ?: return
                    uploadImage(imagePath)
                }
            }
        }
    }

    /**
     * Shows the cropped file in the icon at once, then compresses it in the same way as the
     * system-crop branch and stores the result in imagePath.
     */
    private fun uploadImage(fileName: String) {
        AppUtil.loadCornerImage(this, fileName, SizeUtils.dp2px(5f), findViewById(R.id.iv_icon))

        Luban.with(this)
            .load(fileName) // 传入要压缩的图片
            .ignoreBy(100)
            .setTargetDir(cacheDir.absolutePath)
            .filter { path: String? ->
                !(TextUtils.isEmpty(path) || path!!.lowercase().endsWith(".gif"))
            }
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {}
                override fun onSuccess(file: File) {
                    imagePath = file.absolutePath
                }

                override fun onError(e: Throwable) {
                    // On a compression error the original file path is kept for upload.
                    imagePath = fileName
                }
            }).launch()
    }
}
