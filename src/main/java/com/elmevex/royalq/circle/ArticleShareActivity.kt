/*
 * Builds a shareable poster for one circle article: it loads the article, fills in the group,
 * author, date, text and first picture, and draws QR codes for the article link and for the user's
 * invite link. The invite code and invite host are read from cached singletons first and fetched
 * over the network only when empty. Each fetch's success callback flows into refreshInviteCode or
 * refreshQrcode, so the QR images are drawn whenever the needed values arrive. The poster layout
 * ll_share is rendered once into viewBitmap, which save, system share and in-app forward all
 * reuse. The gallery entry created for sharing is deleted in onDestroy.
 */
package com.elmevex.royalq.circle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.netease.nim.uikit.business.contact.selector.activity.RecentContactSelectActivity
import com.netease.nim.uikit.business.uinfo.UserInfoHelper
import com.netease.nim.uikit.common.util.file.AttachmentStore
import com.netease.nim.uikit.common.util.file.FileUtil
import com.netease.nim.uikit.common.util.media.ImageUtil
import com.netease.nim.uikit.common.util.storage.StorageType
import com.netease.nim.uikit.common.util.storage.StorageUtil
import com.netease.nim.uikit.common.util.string.MD5
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.InviteCodeBean
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.util.SystemCenter
import com.uuzuche.lib_zxing.activity.CodeUtils
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.baselib.util.UriUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.BitmapUtil
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.text.SimpleDateFormat

class ArticleShareActivity : BaseSwipeActivity() {

    private var articleId: String? = null
    private var inviteCode: String? = null
    private var inviteHost: String? = null
    private var shareUri: Uri? = null
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Snapshot of ll_share taken on the first save, share or forward; it is reused afterwards and
     * not redrawn, so it shows the layout as it was at that first use.
     */
    private var viewBitmap: Bitmap? = null

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        articleId = intent?.getStringExtra(EXTRA_ID)
        // With no cached code the request path ends in refreshInviteCode; with a cached code it
        // goes straight there.
        if (UserInfo.getInstance().inviteCode.isNullOrEmpty()) {
            inviteCode()
        } else {
            inviteCode = UserInfo.getInstance().inviteCode
            refreshInviteCode()
        }
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            // Lazy render, so the poster is captured only once the user acts, after the article
            // and QR codes have had time to load.
            if (viewBitmap == null) {
                viewBitmap = BitmapUtil.getViewGroupBitmap(findViewById(R.id.ll_share))
            }
            try {
                // insertImage writes the bitmap into the shared image store; any exception it
                // throws is shown to the user as a toast instead of the success message.
                MediaStore.Images.Media.insertImage(
                    mContext.contentResolver,
                    viewBitmap!!,
                    "${System.currentTimeMillis()}.jpg",
                    "${System.currentTimeMillis()}.jpg"
                )
                showToast(
                    this,
                    resources.getString(R.string.picture_save_to)
                )
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(this, e.localizedMessage ?: e.toString())
            }
        }
        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            if (viewBitmap == null) {
                viewBitmap = BitmapUtil.getViewGroupBitmap(findViewById(R.id.ll_share))
            }
            try {
                // insertImage returns the new entry's content URI as a string, which is parsed
                // here so it can be passed as EXTRA_STREAM.
                val uri = Uri.parse(
                    MediaStore.Images.Media.insertImage(
                        mContext.contentResolver,
                        viewBitmap!!,
                        "${System.currentTimeMillis()}.jpg",
                        "${System.currentTimeMillis()}.jpg"
                    )
                )
                // This is kept so onDestroy can delete the gallery entry that was inserted
                // only to hand to the chooser.
                shareUri = uri
                val share = Intent()
                share.action = Intent.ACTION_SEND
                share.putExtra(Intent.EXTRA_STREAM, uri)
                share.type = "image/*"
                // The request code CODE_SHARE lets onActivityResult tell the chooser's return
                // apart from the contact picker's.
                startActivityForResult(Intent.createChooser(share, getString(R.string.share)), CODE_SHARE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // The picker is expected to return the chosen session ids under RESULT_DATA and their
        // SessionTypeEnum under RESULT_TYPE, which onActivityResult reads.
        findViewById<TextView>(R.id.tv_forward).setOnClickListener {
            startActivityForResult(
                Intent(this, RecentContactSelectActivity::class.java),
                REQUEST_CODE_FORWARD
            )
        }
        articleDetail()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_SHARE) {
            // The chooser can return before the target app has read the image, so the gallery
            // entry is removed in onDestroy instead.
        } else if (requestCode == REQUEST_CODE_FORWARD && resultCode == Activity.RESULT_OK && data != null) {
            // 获取选中的最近联系人列表
            val recentSessions =
                data.getStringArrayListExtra("RESULT_DATA")?: return
            // The picker returns one session type for all selected ids, so the same type is used
            // for the contact below.
            val sessionType =
                data.getSerializableExtra("RESULT_TYPE") as SessionTypeEnum
            // Only the first selected contact is forwarded to, even if several were picked.
            val contactId = recentSessions[0]
            val nickname = UserInfoHelper.getUserTitleName(contactId, sessionType)
            val build = AlertDialog.Builder(this)
            // forward_tips is a format string whose placeholder receives the contact's display
            // name.
            build.setMessage(String.format(getString(R.string.forward_tips), nickname))
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm)) { dialog, _ ->
                    dialog.dismiss()
                    // Sending starts only after the user confirms; cancel just closes the dialog.
                    doForwardMessage(contactId, sessionType)
                }
                .show()
        }
    }

    private fun doForwardMessage(contactId: String, sessionTypeEnum: SessionTypeEnum) {
        if (viewBitmap == null) {
            viewBitmap = BitmapUtil.getViewGroupBitmap(findViewById(R.id.ll_share))
        }
        try {
            viewBitmap?.let {
                // File writing, hashing and copying run on a plain background thread to keep them
                // off the UI thread.
                Thread {
                    try {
                    // Writes the bitmap to an image file under cacheDir, which serves as the
                    // source for the copy below.
                    val ms = UriUtils.getImageGalleryFile(cacheDir, it)!!
                    val path = ms.absolutePath
                    if (path.isNullOrEmpty()) {
                        return@Thread
                    }
                    val extension = FileUtil.getExtensionName(path)
                    val isGif = ImageUtil.isGif(extension)
                    // The destination name is the MD5 of the file content plus its extension, so
                    // identical posters map to the same storage path.
                    val md5 = MD5.getStreamMD5(path)
                    val dst = StorageUtil.getWritePath("$md5.$extension", StorageType.TYPE_IMAGE)
                    AttachmentStore.copy(path, dst)
                    // A thumbnail is made for still images only; GIFs are copied as they are.
                    if (!isGif) ImageUtil.makeThumbnail(File(dst))
                    // Building and sending the message and showing the toast happen back on the UI
                    // thread.
                    runOnUiThread {
                        val message = MessageBuilder.createImageMessage(
                            contactId, sessionTypeEnum, File(dst)
                        )
                        val msgService = NIMClient.getService(MsgService::class.java)
                        msgService.sendMessage(message, false)
                        showToast(this, getString(R.string.send_success))
                    }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun articleDetail() {
        // doFinally dismisses this dialog on success, error or disposal alike.
        showLoadingDialog()
        HttpManager.getApiService().articleDetail(articleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<CircleArticleBean>() {
                override fun onSuccess(t: CircleArticleBean?) {
                    refreshArticle(t)
                }
            })
    }

    /**
     * A null bean leaves the layout untouched.
     */
    private fun refreshArticle(articleBean: CircleArticleBean?) {
        articleBean?.let {
            findViewById<TextView>(R.id.tv_name).text =
                resources.getString(R.string.from) + " " + it.groupName
            findViewById<TextView>(R.id.tv_nickname).text =
                resources.getString(R.string.circle_admin) + "：" + it.nickname
            findViewById<TextView>(R.id.tv_time).text = sdf.format(it.createdAt)
            //文本
            if (!it.content.isNullOrEmpty()) {
                findViewById<TextView>(R.id.tv_content).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_content).text = it.content
                // post defers the read until the TextView has been laid out with the new text,
                // because layout and lineCount reflect it only after that pass.
                findViewById<TextView>(R.id.tv_content).post {
                    try {
                        val layout = findViewById<TextView>(R.id.tv_content).layout
                        val lineCount = findViewById<TextView>(R.id.tv_content).lineCount
                        layout.getEllipsisCount(lineCount - 1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                findViewById<TextView>(R.id.tv_content).visibility = View.GONE
            }
            //图片
            if (!it.pictures.isNullOrEmpty()) {
                findViewById<ImageView>(R.id.iv_image).visibility = View.VISIBLE
                // Only the first picture is shown, loaded from a fixed image path with the picture
                // key appended.
                val key = "https://api.sharehost.example/sso/image/${it.pictures[0]}"
                Glide.with(mContext).load(key).into(findViewById(R.id.iv_image))
            } else {
                findViewById<ImageView>(R.id.iv_image).visibility = View.GONE
            }
            // With a cached host the article QR is drawn right away; otherwise inviteHost fetches
            // it, and its success path redraws both codes.
            if (!SystemCenter.getInstance().inviteHost.isNullOrEmpty()) {
                refreshArticleQrcode()
            } else {
                inviteHost()
            }
        }
    }

    private fun refreshArticleQrcode() {
        // The article QR is 100 dp square here, converted to pixels.
        val width = SizeUtils.dp2px(100F)
        var url: String
        if (!SystemCenter.getInstance().inviteHost.isNullOrEmpty()) {
            url = SystemCenter.getInstance().inviteHost!!
        } else {
            url = "https://www.sharehost.example/s"
        }
        // A host ending in /s loses those two characters, so X/s becomes X and the article link
        // becomes X/article/<articleId>.
        if (url.endsWith("/s")) {
            url = url.substring(0, url.length - 2)
        }
        val bitmap = CodeUtils.createImage("${url}/article/$articleId", width, width, null)
        findViewById<ImageView>(R.id.iv_article_qrcode).setImageBitmap(bitmap)
    }

    companion object {

        private const val EXTRA_ID = "extra_id"
        /**
         * Request codes used with startActivityForResult and matched in onActivityResult.
         */
        const val CODE_SHARE = 100
        const val REQUEST_CODE_FORWARD = 101

        /**
         * Entry point for opening the poster; articleId travels as the EXTRA_ID extra and is read
         * in init.
         */
        fun start(context: Context, articleId: String?) {
            var intent = Intent(context, ArticleShareActivity::class.java)
            intent.putExtra(EXTRA_ID, articleId)
            context.startActivity(intent)
        }
    }


    override fun onDestroy() {
        // Removes the image-store entry created by the share button, so the gallery does not keep
        // the poster after the page closes.
        if (shareUri != null) {
            try {
                // shareUri is cleared only after the delete returns without throwing.
                contentResolver.delete(shareUri!!, null, null)
                shareUri = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // super.onDestroy runs after the delete attempt whether or not the delete failed.
        super.onDestroy()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_article_share
    }


    /**
     * Without an invite code nothing is drawn here; the article QR then depends on refreshArticle.
     */
    private fun refreshInviteCode() {
        if (!inviteCode.isNullOrEmpty()) {
            if (!SystemCenter.getInstance().inviteHost.isNullOrEmpty()) {
                // Copies the cached host into the field refreshQrcode reads.
                inviteHost = SystemCenter.getInstance().inviteHost
                refreshQrcode()
            } else {
                // Both refreshArticle and this method can call inviteHost while the host is
                // uncached; each success redraws both codes.
                inviteHost()
            }
        }
    }

    private fun refreshQrcode() {
        // Both codes drawn here are 112 dp square, slightly larger than the 100 dp in
        // refreshArticleQrcode.
        val width = SizeUtils.dp2px(112F)
        var url: String
        if (!inviteHost.isNullOrEmpty()) {
            url = inviteHost!!
        } else {
            url = "https://www.sharehost.example/s"
        }
        // The same /s stripping as in refreshArticleQrcode gives one base for both links; the
        // invite link then adds /s/ back, so X/s yields X/s/<inviteCode>.
        if (url.endsWith("/s")) {
            url = url.substring(0, url.length - 2)
        }
        // The invite QR is skipped while the code is still missing, but the article QR below is
        // drawn regardless.
        if (!inviteCode.isNullOrEmpty()) {
            val bitmap = CodeUtils.createImage("${url}/s/$inviteCode", width, width, null)
            findViewById<ImageView>(R.id.iv_qrcode_share).setImageBitmap(bitmap)
        }

        // Redraws the article QR, replacing any one drawn by refreshArticleQrcode with the 112 dp
        // version.
        val bitmap2 = CodeUtils.createImage("${url}/article/$articleId", width, width, null)
        findViewById<ImageView>(R.id.iv_article_qrcode).setImageBitmap(bitmap2)
    }

    /**
     * 获取邀请码
     */
    private fun inviteCode() {
        // A code cached since init was called makes the request unnecessary.
        if (!UserInfo.getInstance().inviteCode.isNullOrEmpty()) {
            return
        }
        MemberHttpManager.getApiService().inviteCode()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : ResponseObserver<InviteCodeBean>() {
                override fun onSuccess(t: InviteCodeBean?) {
                    // Caching the code in UserInfo lets later openings of this screen skip the
                    // request.
                    UserInfo.getInstance().setInvite(t?.invite_code)
                    inviteCode = t?.invite_code
                    // A null or empty code stops inside refreshInviteCode, so no invite QR is
                    // drawn.
                    refreshInviteCode()
                }
            })
    }

    /**
     * 邀请码域名地址
     */
    private fun inviteHost() {
        showLoadingDialog()
        MemberHttpManager.getApiService().inviteHost()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<String>() {
                override fun onSuccess(t: String?) {
                    // The host is cached in SystemCenter, so later calls to refreshArticle and
                    // refreshInviteCode find it and skip this request.
                    SystemCenter.getInstance().setInviteHost(t)
                    inviteHost = t
                    refreshQrcode()
                }
            })
    }
}
