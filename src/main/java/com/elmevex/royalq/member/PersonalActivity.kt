/*
 * Shows the signed-in user's profile screen (avatar, nickname, ID, inviter, country, email) and
 * sends edits to the server. Values are read from the shared UserInfo singleton's userBean. Each
 * server call runs through MemberHttpManager on the io scheduler, is observed on the main thread
 * and is bound to the activity lifecycle. On success the userBean is changed in place and saved
 * with updateUserInfo. An avatar change runs pick, then crop (UCrop above Android Q, the system
 * crop action otherwise), then Luban compression, then a multipart upload. Once a country is set,
 * onResume locks the country row unless the entry has area code "-1".
 */
package com.elmevex.royalq.member

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.uinfo.UserService
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.LocationBean
import com.elmevex.royalq.util.AppUtil
import com.elmevex.royalq.util.SystemCenter
import com.yalantis.ucrop.UCrop
import io.dcloud.baselib.rx.BusConstants
import io.dcloud.baselib.rx.RxBus
import io.dcloud.baselib.rx.RxBusBean
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserBean
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.gardavex.nim.session.SessionHelper
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File

class PersonalActivity : BaseSwipeActivity() {

    companion object {
        /**
         * These codes route results in onActivityResult. REQUEST_CODE_CUT is used only by the
         * system-crop path; the UCrop path returns under UCrop.REQUEST_CROP instead.
         */
        private const val REQUEST_CODE_CUT = 101
        private const val REQUEST_CODE_PICTURE = 100
        const val REQUEST_CODE_LOCATION = 102
    }

    /**
     * Absolute path of the file the system crop activity is asked to write. It is set just before
     * that activity is launched and read when REQUEST_CODE_CUT returns; while it is null, a crop
     * result is ignored.
     */
    private var cutPath: String? = null
    /**
     * IM account of the inviter that the inviter row passes to SessionHelper.startP2PSession. It
     * comes from the cached userBean or, when that is empty, from getInviter.
     */
    private var invite_imusername: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_personal
    }

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)


        val userBean = UserInfo.getInstance().userBean
        AppUtil.loadHeadImage(
            this,
            userBean?.id,
            findViewById(R.id.civ_head),
            null,
            null,
            true
        )
        findViewById<TextView>(R.id.tv_nickname).text = userBean?.nickname
        findViewById<TextView>(R.id.tv_uuid).text = userBean?.id
        findViewById<TextView>(R.id.tv_invite)?.apply {
            // The text has the form "inviter name (invite code)". It dereferences userBean with
            // !!, so this line needs a signed-in user to be present.
            text = "${UserInfo.getInstance().userBean!!.invite_nickname} (${UserInfo.getInstance().userBean?.invite_code})"
        }

        invite_imusername =
            UserInfo.getInstance().userBean?.invite_imusername
        // The inviter is fetched from the server only when the cached IM name is null or empty.
        // Until that reply arrives, the inviter row passes the current field value to the chat
        // helper.
        if (invite_imusername.isNullOrEmpty()) {
            getInviter()
        }

        findViewById<LinearLayout>(R.id.ll_avatar).setOnClickListener {
            // The gallery picker opens only when allGranted is true; a partial or full denial does
            // nothing. The picked image returns under REQUEST_CODE_PICTURE.
            PermissionUtil.requestPermission(
                this,
                PermissionUtil.OnRequestPermissionCallBack { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        try {
                            val intent =
                                Intent(
                                    Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                )
                            startActivityForResult(intent, REQUEST_CODE_PICTURE)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                        }
                    }
                }, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        findViewById<TextView>(R.id.tv_nickname)?.setOnClickListener {
            val view = LayoutInflater.from(this).inflate(R.layout.dialog_nickname, null)
            val editText = view.findViewById<EditText>(R.id.edt_nickname)
            editText.setText(userBean?.nickname)
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.nickname))
                .setView(view)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog, which ->
                    val nameStr = editText.text.toString()
                    // Names from 3 to 10 characters inclusive are sent to the server. For example,
                    // "abc" is accepted, while "ab" or an 11-character name only shows the error
                    // toast.
                    if (nameStr.length < 3 || nameStr.length > 10) {
                        showToast(this, getString(R.string.nickname_error_tips))
                    } else if (nameStr.isEmpty()) {
                        showToast(this, getString(R.string.plz_nickname))
                    } else {
                        dialog.dismiss()
                        modifyNickname(nameStr)
                    }
                }
                .show()
        }

        findViewById<LinearLayout>(R.id.ll_inviter)?.setOnClickListener {
            // Taps for which OtherUtils.isFastClick() returns true are dropped before the chat is
            // opened; the other rows use the same guard.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            SessionHelper.startP2PSession(this, invite_imusername)
        }

        findViewById<LinearLayout>(R.id.ll_location)?.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            // LocationActivity returns its choice as a serializable "extra_bean" LocationBean
            // under REQUEST_CODE_LOCATION, which onActivityResult passes to usersSetting.
            startActivityForResult(
                Intent(
                    this,
                    LocationActivity::class.java
                ), REQUEST_CODE_LOCATION
            )
        }

        findViewById<TextView>(R.id.tv_uuid)?.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // 将文本内容放到系统剪贴板里。
            cm.setPrimaryClip(ClipData.newPlainText("UUID", userBean?.id));
            val msg =
                resources.getString(R.string.copy_success)
            showToast(this, msg)
        }

        findViewById<LinearLayout>(R.id.ll_email)?.setOnClickListener {
            if (OtherUtils.isFastClick()) return@setOnClickListener
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.email))
                .setMessage(
                    UserInfo.getInstance().userBean?.email
                )
                .setPositiveButton(getString(R.string.i_know)) { dialog, which ->
                    dialog.dismiss()
                }
                .show()
        }


    }

    /**
     * This runs on every return to the screen, including back from LocationActivity, so the
     * country row always reflects userBean. A country of 0, or missing props, means unset and
     * leaves the row enabled. Otherwise the row is locked first, then labelled from the cached
     * list. If that list is empty or lacks the id, the list is fetched and the label is set when
     * it arrives.
     */
    override fun onResume() {
        super.onResume()
        val location = UserInfo.getInstance().userBean?.props?.country ?: 0
        if (location != 0) {
            findViewById<ImageView>(R.id.iv_location_select).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_location).isEnabled = false
            val locationList = SystemCenter.getInstance().locationList
            if (locationList.isNullOrEmpty()) {
                locationList()
            } else {
                if (!setLocationText(locationList)) {
                    locationList()
                }
            }
        }
    }

    /**
     * Scans for the entry whose id equals the user's country and fills the label from it.
     * Returning false tells onResume that no entry matched, so it fetches the list again. An area
     * code of "-1" shows the "other" string and re-enables the row and arrow, undoing onResume's
     * lock. For example, country 7 matching an entry with area code "-1" leaves the row tappable.
     */
    private fun setLocationText(locationList: List<LocationBean>): Boolean {
        val location = UserInfo.getInstance().userBean?.props?.country ?: 0
        for (locationBean in locationList) {
            if (locationBean.id == location) {

                if (locationBean.area_code == "-1") {
                    findViewById<TextView>(R.id.tv_location).text = getString(R.string.other)
                    findViewById<ImageView>(R.id.iv_location_select).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_location).isEnabled = true
                } else {
                    findViewById<TextView>(R.id.tv_location).text = locationBean.name_ab
                }
                return true
            }
        }
        return false
    }

    /**
     * Loads the country list from the server with the argument 500. The reply replaces
     * SystemCenter's in-memory cache. A non-empty list is also stored as JSON under
     * "sp_location_list" and then applied to the label.
     */
    private fun locationList() {
        MemberHttpManager.getApiService()
            .locationList(500)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseListObserver3<LocationBean>() {
                override fun onSuccess(t: List<LocationBean>?, total: Int) {
                    // The cache is assigned before the empty check, so an empty or null reply
                    // clears it, and the next onResume fetches again.
                    SystemCenter.getInstance().locationList = t
                    if (t.isNullOrEmpty()) {
                        return
                    }
                    Gson().toJson(t).let {
                        SPUtils.getInstance().put("sp_location_list", it)
                        setLocationText(t)
                    }
                }
            })
    }

    /**
     * On success, the new name is written to the label, to userBean (which is then saved), and to
     * the IM profile. A BUS_UPDATE_USER event is then posted. On failure nothing local changes.
     */
    private fun modifyNickname(nickname: String) {
        MemberHttpManager.getApiService()
            .setUserNickname(nickname)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    showToast(this@PersonalActivity, getString(R.string.edit_success))
                    findViewById<TextView>(R.id.tv_nickname)?.let {
                        it.text = nickname
                    }
                    UserInfo.getInstance().userBean?.nickname = nickname
                    UserInfo.getInstance().updateUserInfo()

                    val fields: MutableMap<UserInfoFieldEnum, Any> =
                        HashMap<UserInfoFieldEnum, Any>()
                    // Only the Name field is sent to the IM UserService, so its other profile
                    // fields are left as they are.
                    fields[UserInfoFieldEnum.Name] = nickname
                    NIMClient.getService(UserService::class.java).updateUserInfo(fields)
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_USER))


                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that are not RESULT_OK, or that carry no Intent, are ignored for every request
        // code.
        if (resultCode == RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_CODE_LOCATION -> {
                    data.getSerializableExtra("extra_bean")?.let {
                        usersSetting(it as LocationBean)
                    }
                }
                // Above API 29 the picked image is cropped by UCrop into a new timestamped jpg in
                // the app cache dir, and the result returns as UCrop.REQUEST_CROP. On API 29 and
                // below, the system crop action is used instead.
                REQUEST_CODE_PICTURE -> if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    val cacheDir = AppUtil.getAppCacheDir(this)
                    val targetUri = Uri.fromFile(
                        File(
                            cacheDir, "${System.currentTimeMillis()}.jpg"
                        )
                    )
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri)
                    data.data?.let {
                        // 200f by 200f is a 1:1 ratio, which keeps the avatar square.
                        UCrop.of(it, targetUri!!)
                            .withAspectRatio(200f, 200f)
                            .start(this)
                    }
                } else {
                    // These extras ask for a 1:1, 200 by 200 crop that is written to the file
                    // given in EXTRA_OUTPUT rather than returned in the Intent ("return-data"
                    // false). That is why REQUEST_CODE_CUT reads the output from cutPath.
                    val intent2 = Intent("com.android.camera.action.CROP")
                    intent2.putExtra("crop", true)
                    intent2.putExtra("aspectX", 1)
                    intent2.putExtra("aspectY", 1)
                    intent2.putExtra("outputX", 200)
                    intent2.putExtra("outputY", 200)
                    intent2.putExtra("scale", true)
                    intent2.putExtra("return-data", false)
                    data.data?.let {
                        intent2.setDataAndType(it, "image/*")
                    }
                    val cacheDir = AppUtil.getAppCacheDir(this)
                    val cutFile = File(
                        cacheDir, "${System.currentTimeMillis()}.jpg"
                    )
                    // The path is recorded before launch because the crop result does not carry it
                    // back.
                    cutPath = cutFile.absolutePath
                    val targetUri = Uri.fromFile(cutFile)
                    if (targetUri != null) {
                        intent2.putExtra(MediaStore.EXTRA_OUTPUT, targetUri)
                    }
                    intent2.putExtra("noFaceDetection", true) //关闭人脸检测

                    // If no activity handles the crop action, the exception is printed and no
                    // avatar is uploaded.
                    try {
                        startActivityForResult(intent2, REQUEST_CODE_CUT)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
                REQUEST_CODE_CUT -> {
                    if (cutPath == null) return
                    val cacheDir = cacheDir
                    // Luban leaves files under 100 KB uncompressed (ignoreBy), and the filter
                    // skips GIF paths. A compressed file is uploaded on success; on error the
                    // uncropped-size fallback is the cut file itself.
                    Luban.with(this)
                        .load(cutPath)
                        .ignoreBy(100)
                        .setTargetDir(cacheDir.absolutePath)
                        .filter { path -> !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif") }//不压缩gif图片
                        .setCompressListener(object : OnCompressListener {
                            override fun onStart() {
                            }

                            override fun onSuccess(file: File) {
                                setUserImage(file.absolutePath)
                            }

                            override fun onError(e: Throwable) {
                                setUserImage(cutPath!!)
                            }
                        }).launch()
                }
                UCrop.REQUEST_CROP -> {
                    // UCrop reports its output URI. If it is missing, or getImagePath gives null,
                    // the upload is skipped.
                    val resultUri = UCrop.getOutput(data)
                    if (resultUri == null) return
                    val mName = getImagePath(resultUri)
                    if (mName == null) return
                    uploadImage(mName)
                }
            }
        }
    }

    /**
     * Compresses the cropped image the same way as the REQUEST_CODE_CUT branch, then uploads the
     * result. If compression fails, the uncompressed file is uploaded.
     */
    private fun uploadImage(mName: String) {
        val cacheDir = cacheDir
        Luban.with(this)
            .load(mName)
            .ignoreBy(100)
            .setTargetDir(cacheDir.absolutePath)
            .filter { path -> !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif") }//不压缩gif图片
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                }

                override fun onSuccess(file: File) {
                    setUserImage(file.absolutePath)
                    // The source is deleted only when Luban produced a different file. When Luban
                    // hands back the source itself, deleting it here would remove the file that
                    // setUserImage is still uploading.
                    File(mName).takeIf { it.exists() && it != file }?.delete()
                }

                override fun onError(e: Throwable) {
                    setUserImage(mName)
                }
            }).launch()
    }

    private fun setUserImage(path: String) {
        val file = File(path)
        val fileBody = RequestBody.create(MediaType.parse("image/*"), file)
        val part =
            MultipartBody.Part.createFormData("image", file.name, fileBody)
        showLoadingDialog()
        MemberHttpManager.getApiService()
            .setUserImage(part)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // Deletion waits for doFinally because the request body reads the file during the
                // upload. It runs on success and on failure, so the cached copy never outlives the
                // call.
                file.takeIf { it.exists() }?.delete()
            }
            .subscribe(object : DefaultObserver<JsonObject>() {
                override fun onSuccess(t: JsonObject) {
                    AppUtil.loadHeadImage(
                        this@PersonalActivity,
                        UserInfo.getInstance().userBean?.id,
                        findViewById(R.id.civ_head),
                        null, null, true
                    )
                    showToast(this@PersonalActivity, getString(R.string.edit_success))
                    RxBus.getInstance().post(RxBusBean(BusConstants.BUS_UPDATE_USER))
                }
            })
    }

    /**
     * Sends {"country": id} to the server. On success the same values are saved into userBean, so
     * a later onResume keeps the row in the same state.
     */
    private fun usersSetting(item: LocationBean) {
        showLoadingDialog()
        JsonObject().also {
            it.addProperty("country", item.id)
            MemberHttpManager.getApiService()
                .usersSetting(it)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        // These steps mirror onResume's lock, so the country row cannot be changed
                        // again in this visit, unless the "other" entry was chosen.
                        UserInfo.getInstance().userBean?.props?.country = item.id
                        UserInfo.getInstance().updateUserInfo()
                        val isOther = item.area_code == "-1"
                        findViewById<ImageView>(R.id.iv_location_select).visibility =
                            if (isOther) View.VISIBLE else View.GONE
                        findViewById<LinearLayout>(R.id.ll_location).isEnabled = isOther
                        findViewById<TextView>(R.id.tv_location).text = if (item.area_code == "-1"
                        ) getString(R.string.other) else item.name_ab
                    }
                })
        }
    }

    /**
     * Looks up the inviter's UserBean by the current user's inviter id and caches its IM name in
     * both the singleton and the field. A null reply changes nothing, and no loading dialog is
     * shown for this call.
     */
    private fun getInviter() {
        MemberHttpManager.getApiService()
            .userInfo(UserInfo.getInstance().userBean?.inviter)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(this.bindToLifecycle())
            .subscribe(object : ResponseObserver<UserBean>() {
                override fun onSuccess(t: UserBean?) {
                    t?.let {
                        UserInfo.getInstance().userBean?.invite_imusername = it.im_username
                        UserInfo.getInstance().updateUserInfo()
                        invite_imusername = it.im_username
                    }
                }
            })
    }
}
