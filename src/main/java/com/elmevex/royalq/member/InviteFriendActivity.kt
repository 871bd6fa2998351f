/*
 * Shows the user's invite screen: the invite code, a QR code for a host-plus-code link, a title
 * image picked by language and a background image picked from server banners. It also offers
 * actions to copy the code or link, and to share or save a snapshot of the share layout. init
 * takes the code from the UserInfo cache or fetches it, and refreshInviteCode then takes the host
 * from the SystemCenter cache or fetches it; the QR code is drawn only after one of those paths
 * has set a host. The banner request fills the InviteDialog list and the background image. The
 * dialog callbacks render ll_invite_share into MediaStore, and shareUri holds the latest shared
 * image so it can be deleted later.
 */
package com.elmevex.royalq.member

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.dialog.InviteDialog
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.login.api.module.BannerBean
import com.elmevex.royalq.login.api.module.InviteCodeBean
import com.elmevex.royalq.util.SystemCenter
import com.uuzuche.lib_zxing.activity.CodeUtils
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * inviteCode and inviteHost stay null until a cache or a request fills them; the copy handlers and
 * refreshQrcode read them.
 */
class InviteFriendActivity : BaseSwipeActivity() {
    private var inviteCode: String? = null
    private var inviteHost: String? = null
    private var inviteDialog: InviteDialog?= null
    override fun getLayoutId(): Int {
        return R.layout.activity_invite_friend
    }

    override fun init(savedInstanceState: Bundle?) {

        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        // With a cached code the views are filled at once; otherwise nothing is updated until the
        // inviteCode() request succeeds and calls refreshInviteCode.
        if(!UserInfo.getInstance().inviteCode.isNullOrEmpty()
        ) {
            inviteCode = UserInfo.getInstance().inviteCode
            refreshInviteCode()
        } else {
            inviteCode()
        }
        // The language is lowercased so "zh-CN" matches "zh-cn". That exact check must stay before
        // startsWith("zh-"): "zh-TW" becomes "zh-tw" and gets the _tw image, while an unlisted
        // value such as "fr-fr" falls through to the _en image.
        val language = UserInfo.getInstance().userLanguage.lowercase(Locale.getDefault())
        var tile_res = R.drawable.ic_share_title1
        if(language == "zh-cn") {
            tile_res = R.drawable.ic_share_title1
        } else if(language.startsWith("zh-")) {
            tile_res = R.drawable.ic_share_title1_tw
        } else if(language == "vi-vn") {
            tile_res = R.drawable.ic_share_title1_vi
        } else if(language == "th-th") {
            tile_res = R.drawable.ic_share_title1_th
        } else if(language == "ja-jp") {
            tile_res = R.drawable.ic_share_title1_ja
        } else if(language == "ko-kr") {
            tile_res = R.drawable.ic_share_title1_ko
        } else if(language == "ru-ru") {
            tile_res = R.drawable.ic_share_title1_ru
        } else if(language == "ms-my") {
            tile_res = R.drawable.ic_share_title1_ms
        } else if(language == "id-id") {
            tile_res = R.drawable.ic_share_title1_id
        } else {
            tile_res = R.drawable.ic_share_title1_en
        }
        findViewById<ImageView>(R.id.iv_title1).setImageResource(tile_res)

        // The dialog is created before getBannerInvite runs, so the banner result has a dialog to
        // receive its list.
        inviteDialog = InviteDialog(this, object : InviteDialog.Callback {
            override fun onItemClick(bean: BannerBean?) {
                setInviteImage(bean)
            }

            override fun onShareClick(bean: BannerBean?) {
                // The share layout is snapshotted through its drawing cache; if the cache is null
                // the method returns early and the dialog stays open.
                findViewById<LinearLayout>(R.id.ll_invite_share).buildDrawingCache()
                val bitmap = findViewById<LinearLayout>(R.id.ll_invite_share).getDrawingCache() ?: return
                try {
                    // The image is inserted with the current milliseconds plus ".jpg" as both
                    // title and description, and the returned content Uri is what the share intent
                    // streams.
                    val uri =Uri.parse(MediaStore.Images.Media.insertImage(mContext.getContentResolver(),bitmap,
                        (System.currentTimeMillis()).toString() + ".jpg", (System.currentTimeMillis()).toString() + ".jpg"))
                    // The Uri is kept so the image can be deleted when the next share starts or
                    // the screen is destroyed. Only the most recent share is tracked.
                    shareUri?.let { contentResolver.delete(it, null, null) }
                    shareUri = uri

                    val intent = Intent()
                    intent.setAction(Intent.ACTION_SEND)
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    intent.setType("image/*")
                    // The chooser is started with request code CODE_SHARE.
                    val intent2 = Intent.createChooser(intent, getString(R.string.share));
                    startActivityForResult(intent2, CODE_SHARE);
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The dialog is dismissed both after a successful share and after a caught
                // exception.
                inviteDialog?.dismiss()
            }

            override fun onSaveClick(bean: BannerBean?) {
                findViewById<LinearLayout>(R.id.ll_invite_share).buildDrawingCache()
                val bitmap = findViewById<LinearLayout>(R.id.ll_invite_share).getDrawingCache() ?: return
                try {
                    // Saving uses the same snapshot, but the image is kept in the gallery and
                    // never tracked in shareUri; the toast appears only when insertImage returned
                    // a non-null result.
                    val saved = MediaStore.Images.Media.insertImage(mContext.getContentResolver(),bitmap,
                        (System.currentTimeMillis()).toString() + ".jpg", (System.currentTimeMillis()).toString() + ".jpg")
                    val savestr= resources.getString(R.string.picture_save_to)
                    if (saved != null) showToast(this@InviteFriendActivity,savestr)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                inviteDialog?.dismiss()
            }

        })
        getBannerInvite()
        findViewById<TitleBar>(R.id.title_bar).setOnRightIconClickListener(object : TitleBar.OnRightIconClickListener {
            override fun onRightIconClick() {
                // Rapid repeated taps are dropped so the dialog is not opened twice.
                if(OtherUtils.isFastClick()) {
                    return
                }

                inviteDialog?.show()
            }
        })

        findViewById<ImageView>(R.id.iv_copy).setOnClickListener {
            // Copying is ignored until an invite code is known.
            if(inviteCode.isNullOrEmpty()) {
                return@setOnClickListener
            }
            val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cmb.setText(inviteCode)
            val copystr= resources.getString(R.string.copy_success)
            showToast(this,copystr)
        }
        findViewById<TextView>(R.id.tv_copy_link).setOnClickListener {
            if(inviteCode.isNullOrEmpty()) {
                return@setOnClickListener
            }
            val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            var host = "https://www.sample.example/s"
            if(!inviteHost.isNullOrEmpty()) {
                host = inviteHost!!
            }

            cmb.setText(host+"/"+inviteCode)
            val copystr= resources.getString(R.string.copy_success)
            showToast(this,copystr)
        }
    }

    /**
     * A non-null banner loads a remote image built from a base path plus bean.image. A null banner
     * loads a bundled drawable by language: "zh-cn" gets the cn image, any other "zh-" value gets
     * tw, and all others get en.
     */
    private fun setInviteImage(bean: BannerBean?) {
        val language = UserInfo.getInstance().userLanguage
        if(bean != null) {
            Glide.with(mContext).load("https://api.sample.example/sso/images/"+bean.image).into(findViewById<ImageView>(R.id.iv_icon))
            return
        }
        if(language.lowercase(Locale.getDefault()) == "zh-cn") {
            Glide.with(mContext).load(R.drawable.ic_invite_cn).into(findViewById<ImageView>(R.id.iv_icon))
        }else if(language.lowercase(Locale.getDefault()).startsWith("zh-")) {
            Glide.with(mContext).load(R.drawable.ic_invite_tw).into(findViewById<ImageView>(R.id.iv_icon))
        }else {
            Glide.with(mContext).load(R.drawable.ic_invite_en).into(findViewById<ImageView>(R.id.iv_icon))
        }

    }


    private var shareUri: Uri? = null
    /**
     * The image is removed when the screen is destroyed, and the Uri is cleared so it is deleted
     * only once.
     */
    override fun onDestroy() {
        // Remove the temporary image that was inserted for sharing
        if (shareUri != null) {
            try {
                // If delete throws, the exception is caught so super.onDestroy still runs, but
                // shareUri then stays set.
                contentResolver.delete(shareUri!!, null, null)
                shareUri = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.onDestroy()
    }


    /**
     * With a code, this shows "label: code" and the copy views, then it needs a host for the QR:
     * the SystemCenter cache if present, else a request. Without a code, it hides the copy views.
     */
    private fun refreshInviteCode() {
        if(!inviteCode.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_invite_code).text = resources.getString(R.string.invite_code)+": "+inviteCode
            findViewById<ImageView>(R.id.iv_copy).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_copy_link).visibility = View.VISIBLE
            if(!SystemCenter.getInstance().getInviteHost().isNullOrEmpty()) {
                inviteHost = SystemCenter.getInstance().getInviteHost();
                refreshQrcode()
            } else {
                inviteHost();
            }


        } else {
            findViewById<ImageView>(R.id.iv_copy).visibility = View.GONE
            findViewById<TextView>(R.id.tv_copy_link).visibility = View.GONE;
        }
    }
    private fun refreshQrcode() {
        // The QR code is a 112dp square. The same bitmap goes into both the on-screen view and the
        // share layout, so shared and saved snapshots include it.
        val qrImgSize = SizeUtils.dp2px(112F)
        var host = "https://www.sample.example/s"
        if(!inviteHost.isNullOrEmpty()) {
            host = inviteHost!!;
        }
        val image = CodeUtils.createImage(host+"/"+inviteCode, qrImgSize, qrImgSize, null)
        findViewById<ImageView>(R.id.iv_qrcode).setImageBitmap(image)
        findViewById<ImageView>(R.id.iv_qrcode_share).setImageBitmap(image)
    }
    private fun inviteCode() {
        // The result is stored in UserInfo so later visits skip this request. A null response
        // stores null, and refreshInviteCode then hides the copy views.
        if(UserInfo.getInstance().inviteCode.isNullOrEmpty()) {
            MemberHttpManager.apiService.inviteCode().subscribeOn(
                Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(object: ResponseObserver<InviteCodeBean?>() {
                    override fun onSuccess(t: InviteCodeBean?) {
                        UserInfo.getInstance().setInvite(t?.invite_code)
                        inviteCode = t?.invite_code
                        refreshInviteCode()
                    }
                })
        }

    }
    private fun inviteHost() {
        // doFinally dismisses the loading dialog on success or failure. On success the host is
        // cached in SystemCenter so later visits draw the QR code without a request.
        showLoadingDialog()
        MemberHttpManager.apiService.inviteHost().subscribeOn(
            Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object: ResponseObserver<String?>() {
                override fun onSuccess(t: String?) {
                    SystemCenter.getInstance().setInviteHost(t)
                    inviteHost = t
                    refreshQrcode()
                }
            })
    }
    private fun getBannerInvite() {
        showLoadingDialog()
        // Null entries are removed before the list reaches the dialog. The first raw element,
        // which may itself be null, picks the background; an empty list, a null list or an error
        // falls back to the bundled drawable.
        MemberHttpManager.apiService.getBannerAd("inviteBg").subscribeOn(
            Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object: ResponseObserver<List<BannerBean?>?>() {
                override fun onSuccess(t: List<BannerBean?>?) {
                    inviteDialog?.setBannerList(t?.filterNotNull()?.toMutableList())
                    if(!t.isNullOrEmpty()) {
                        setInviteImage(t.get(0))
                    }else {
                        setInviteImage(null)
                    }
                }

                override fun onError(e: Throwable) {
                    setInviteImage(null)
                }

            })
    }

    companion object {
        /**
         * Request code passed with the share chooser.
         */
        const val CODE_SHARE = 100
    }
}
