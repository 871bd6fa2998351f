/*
 * Screen for writing a text-and-image post for a group, or for editing an existing post, with an
 * unsent new post kept as a draft in preferences named by the group id. When an image is picked,
 * it passes through the permission request, the gallery pick and onActivityResult, which turns it
 * into a file in the app cache. compressImage then shrinks it, and updateImage stores it in
 * mImageList at updateIndex. On confirm, entries with no server id are uploaded one at a time, and
 * articlePublish then sends the ids of all entries. mImageList is shared by the grid adapter,
 * draft saving, upload and publish, and tv_confirm is disabled while a submit is in flight.
 */
package com.elmevex.royalq.circle

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.ArticleImageAddAdapter
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.ArticleDraftBean
import com.elmevex.royalq.module.ArticlePublishRequest
import com.elmevex.royalq.module.CircleArticleBean
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.module.ImageUploadBean
import com.elmevex.royalq.util.AppUtil
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.baselib.util.UriUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo
import io.dcloud.component.common.widget.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_article_publish.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

//发布圈文
class ArticlePublishActivity : BaseSwipeActivity() {

    /**
     * Names the preferences instance that holds the draft and is parsed to the group id sent on
     * publish.
     */
    private var groupId: String? = null
    private var imageAdapter: ArticleImageAddAdapter? = null
    /**
     * Null until images exist; each entry keeps a local filePath and a server id in pictrue, where
     * a null pictrue marks an image still to upload.
     */
    var mImageList: MutableList<ImageUploadBean>? = null
    /**
     * Grid slot tapped last; updateImage replaces the entry at this index, or appends when the
     * index is past the end.
     */
    private var updateIndex = 0
    /**
     * Non-null means an existing post is being edited: no draft is read or saved, the quit dialog
     * differs and the request carries its id.
     */
    private var articleBean: CircleArticleBean? = null
    /**
     * Stays false until getGroupMute answers, so a confirm before that response is not blocked.
     */
    private var isMute = false

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        // Both extras are written by start() in the companion object.
        groupId = intent?.getStringExtra("extra_id")
        articleBean = intent?.getSerializableExtra("extra_article") as CircleArticleBean?

        title_bar.setOnLeftClickListener(object : TitleBar.OnLeftClickListener{
            override fun onLeftClick() {
                // A true result means nothing would be lost; otherwise isEmptyQuit has shown a
                // dialog that finishes the screen itself.
                if (isEmptyQuit()){
                    finish()
                }
            }
        })
        getGroupMute()

        imageAdapter = ArticleImageAddAdapter(this)
        gv_image.adapter = imageAdapter
        gv_image.setOnItemClickListener { parent, view, position, id ->
            PermissionUtil.requestPermission(this, {
                    resBoolean, grantedPermissions, deniedPermissions ->
                if (resBoolean){
                    try {
                        // Saved before the picker opens so the returned image lands in the tapped
                        // slot.
                        updateIndex = position
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(intent, REQUEST_CODE_PICTURE)
                    }catch (e:ActivityNotFoundException){
                        e.printStackTrace()
                    }
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        title_bar.setOnRightClickListener(object : TitleBar.OnRightTextClickListener{
            override fun onRightTextClick() {
                AlertDialog.Builder(this@ArticlePublishActivity)
                    .setMessage(resources.getString(R.string.clear_tips))
                    .setNegativeButton(resources.getString(R.string.cancel), null)
                    .setPositiveButton(resources.getString(R.string.confirm), DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // Clearing the text also fires textWatcher, which recomputes the confirm
                        // button state after the list is emptied.
                        mImageList?.clear()
                        imageAdapter?.setData(mImageList)
                        edt_content.setText("")
                    })
                    .show()
            }
        })


        edt_content.addTextChangedListener(textWatcher)
        tv_confirm.setOnClickListener {
            // Repeated taps in quick succession are dropped.
            if (OtherUtils.isFastClick()) return@setOnClickListener
            if (isMute){
                showToast(resources.getString(R.string.in_circle_mute))
                return@setOnClickListener
            }

            // Blocks a second submit; re-enabled in articlePublish's doFinally or on an upload
            // error.
            tv_confirm.isEnabled = false
            // Collects entries with no server id, which are new or replaced local images; images
            // restored from an edited post already have ids.
            val noUploadImageList = ArrayList<ImageUploadBean>()
            if (!mImageList.isNullOrEmpty()){
                for (item in mImageList!!){
                    if (item.pictrue == null){
                        noUploadImageList.add(item)
                    }
                }
            }
            if (noUploadImageList.isEmpty()){
                var content = edt_content.text.toString()
                articlePublish(content.trim())
            }else{
                // Uploading starts at index 0, and the block runs once after the last image
                // succeeds.
                uploadImage(noUploadImageList, 0, addBlock = {
                    if (!mImageList.isNullOrEmpty()) {
                        // Each uploaded id is written onto the mImageList entries whose filePath
                        // matches.
                        for (item in it){
                            for (item2 in mImageList!!){
                                if (item.filePath == item2.filePath){
                                    item2.pictrue = item.pictrue
                                }
                            }
                        }
                    }
                    var content = edt_content.text.toString()
                    articlePublish(content.trim())
                })
            }
        }

        // Read before the branch; a null groupId uses an empty preferences name.
        val text = SPUtils.getInstance(groupId?:"").getString("sp_article_draft")
        if (articleBean != null){
            // Fills the form from the passed post first; articleDetail then replaces the text with
            // the server copy.
            refreshArticle()
            articleDetail()
        }else{
            if (text.isNullOrEmpty()) {

            }else{
                // Entries are rebuilt with both path and saved id, so images uploaded before the
                // draft was saved are not uploaded again.
                var draftBean = Gson().fromJson(text, ArticleDraftBean::class.java)
                edt_content.setText(draftBean.content)
                val pictures = draftBean.pictures
                if (!pictures.isNullOrEmpty()){
                    mImageList = ArrayList()
                    for (item in pictures){
                        mImageList?.add(ImageUploadBean(item.filePath, item.pictrue))
                    }
                    imageAdapter?.setData(mImageList)
                }
                refreshBtnEnable()
            }
        }
    }

    override fun onBackPressed() {
        // When isEmptyQuit returns false, the back press is swallowed and the dialog decides
        // whether to finish.
        if (isEmptyQuit()) super.onBackPressed()
    }

    /**
     * Returns false whenever a dialog is shown. In edit mode it always asks before leaving and
     * never saves a draft, and a new post is asked to keep or discard a draft only when it has
     * text or images.
     */
    private fun isEmptyQuit():Boolean {
        var trim = edt_content.text.toString().trim()
        if (articleBean != null){
            AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.quit_edit))
                .setNegativeButton(resources.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                .setPositiveButton(resources.getString(R.string.quit), DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    finish()
                })
                .show()
        }else{
            if (trim.isEmpty() && mImageList.isNullOrEmpty()){
                return true
            }
            AlertDialog.Builder(this)
                .setMessage(resources.getString(R.string.keep_edit))
                .setNegativeButton(resources.getString(R.string.not_keep),
                    DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        // Discarding overwrites the draft with an empty string, which the restore
                        // in init treats as no draft.
                        SPUtils.getInstance(groupId?:"").put("sp_article_draft", "")
                        finish()
                    })
                .setPositiveButton(resources.getString(R.string.keep), DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Keeping stores JSON of the trimmed text and the current image entries,
                    // including any ids already uploaded.
                    SPUtils.getInstance(groupId?:"").put("sp_article_draft", Gson().toJson(
                        ArticleDraftBean(trim, mImageList)
                    ))
                    finish()
                })
                .show()
        }
        return false
    }

    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            refreshBtnEnable()
            // The counter uses the untrimmed length, for example "12/5000" for twelve characters
            // including spaces.
            tv_size.text = "${s?.length?:0}/5000"
        }
    }

    private fun refreshBtnEnable(){
        var trim = edt_content.text.toString().trim()
        // Enabled when the trimmed text is non-empty or at least one image exists, so "   " with
        // no images leaves it disabled.
        tv_confirm.isEnabled = !(trim.isEmpty() && mImageList.isNullOrEmpty())
    }

    private fun getGroupMute(){
        // Requests group member records by group id and the current user's id, then reads the mute
        // flag of the first record.
        showLoadingDialog()
        val id = this.groupId
        val mid = UserInfo.getInstance().userBean?.id
        HttpManager.getApiService()
            .groupMember(0, 1, id, null, mid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : ResponseListObserver2<CircleMemberBean>() {
                override fun onSuccess(t: List<CircleMemberBean>?, total: Int) {
                    // A null or empty result counts as not muted.
                    isMute = if(t != null && t.size > 0){
                        t[0].mute
                    }else{
                        false
                    }
                }
            })
    }

    private fun articleDetail(){
        showLoadingDialog()
        val id = this.articleBean?.id
        HttpManager.getApiService()
            .articleDetail(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }.subscribe(object: ResponseObserver<CircleArticleBean>(){
                override fun onSuccess(t: CircleArticleBean?) {
                    // Only the text is refreshed; the image list built from the passed post is
                    // kept.
                    edt_content.setText(t?.content)

                }

            })
    }

    private fun refreshArticle(){
        val article = this.articleBean?:return
        edt_content.setText(article.content)
        val pictures = article.pictures
        if (!pictures.isNullOrEmpty()){
            mImageList = ArrayList()
            for (item in pictures){
                // Existing images get a null path and their server id, so confirm skips uploading
                // them and publish sends their ids as they are.
                mImageList?.add(ImageUploadBean(null, item))
            }
            imageAdapter?.setData(mImageList)
        }
        refreshBtnEnable()
    }

    //上传图片，递归
    internal fun uploadImage(noUploadImageList: List<ImageUploadBean>, index:Int, addBlock: (List<ImageUploadBean>) -> Unit) {
        // Uploads the entry at index, and on success recurses with index + 1. With three images
        // the chain runs 0, 1, 2 and then calls addBlock with the whole list.
        var file: File? = null
        try {
            file = File(noUploadImageList[index].filePath!!)
        }catch (e:Exception){
            e.printStackTrace()
        }
        if (file == null) return
        // Sent as a multipart part named "file" with the file's own name.
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
        val body: MultipartBody.Part = MultipartBody.Part.createFormData("file",  file.name , requestFile)
        MemberHttpManager.getApiService().imageUp(body)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally { dismissLoadingDialog() }
            .subscribe(object : DefaultObserver<JsonObject>(){
                override fun onSuccess(t: JsonObject) {
                    // The returned image_id becomes the entry's server id.
                    val pictrue = t["image_id"].asLong

                    noUploadImageList[index].pictrue = pictrue
                    // With size 3, index 2 gives 3 >= 3, so the chain ends and addBlock runs.
                    if (index + 1 >= noUploadImageList.size){
                        addBlock(noUploadImageList)
                    }else{
                        uploadImage(noUploadImageList, index + 1, addBlock)
                    }
                }

                override fun onError(e: Throwable) {
                    super.onError(e)
                    // A failed upload stops the chain, and re-enabling confirm lets the user retry
                    // from the first image without an id.
                    tv_confirm.isEnabled = true
                }

            })
    }

    internal fun articlePublish(content: String) {
        showLoadingDialog()
        // Ids are sent in mImageList order, and every entry is expected to hold an id by this
        // point.
        val list = ArrayList<Long>()
        if (!mImageList.isNullOrEmpty()){
            for (item in mImageList!!){
                list.add(item.pictrue!!)
            }
        }
        // A null groupId becomes 0; the empty string and "free" are passed through as given.
        var publishRequest = ArticlePublishRequest(groupId?.toLong()?:0, "", content, list, "free")
        if (articleBean != null){
            // Setting the id makes the request update that post instead of creating a new one.
            publishRequest.id = articleBean!!.id.toLong()
        }
        HttpManager.getApiService()
            .articlePublish(publishRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
                // Runs on success or failure, so confirm is usable again after any outcome.
                tv_confirm.isEnabled = true
            }.subscribe(object : DefaultObserver<JsonObject>(){
                override fun onSuccess(t: JsonObject) {
                    showToast(resources.getString(R.string.publish_article_success))
                    // Only a new post clears its saved draft once it is published.
                    if (articleBean == null){
                        SPUtils.getInstance(groupId?:"").put("sp_article_draft", "")
                    }
                    finish()
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or an empty result is ignored.
        if (resultCode != Activity.RESULT_OK || data == null || data.data == null) return
        if (requestCode == REQUEST_CODE_PICTURE){
            // The path is turned in turn into a content URI, a bitmap and a file in the app cache;
            // a null at any step falls through to the error toast at the end of the chain.
            var imgPath = getImagePath(data.data!!)

            imgPath.let {
                if (it.isNullOrEmpty()) {
                    showToast(resources.getString(R.string.picker_image_error))
                    // Returns from onActivityResult itself, so the chain and the final toast are
                    // skipped.
                    return
                }
                UriUtils.getImageContentUri(this,it)
            }?.let {
                UriUtils.getBitmapFromUri(this, it)
            }?.let {
                UriUtils.getImageGalleryFile(AppUtil.getAppCacheDir(this), it)
            }?.let {
                compressImage(it.absolutePath)
            }?:showToast(resources.getString(R.string.picker_image_error))
        }
    }

    private fun compressImage(path: String) {
        // Luban leaves files of 100 KB or less uncompressed, and the filter keeps GIFs and empty
        // paths out of compression, writing output to the app cache dir.
        Luban.with(this)
            .load(path)
            .ignoreBy(100)
            .setTargetDir(AppUtil.getAppCacheDir(this).absolutePath)
            .filter { path ->
                !(path.isNullOrEmpty() || path.toLowerCase().endsWith(".gif"))
            }
            .setCompressListener(object : OnCompressListener{
                override fun onSuccess(file: File?) {
                    var absolutePath = file?.absolutePath
                    updateImage(absolutePath!!)
                }

                override fun onError(e: Throwable?) {
                    // If compression fails, the uncompressed path is used so the picked image is
                    // not lost.
                    updateImage(path)
                }

                override fun onStart() {
                }

            })
            .launch()
    }

    /**
     * With two entries, updateIndex 2 appends a new entry. updateIndex 0 replaces the first path
     * and clears its id so the next confirm uploads it.
     */
    private fun updateImage(path: String){
        if (mImageList == null){
            mImageList = ArrayList()
        }

        if (updateIndex >= mImageList!!.size){
            mImageList?.add(ImageUploadBean(path))
        }else{
            mImageList!![updateIndex].filePath = path
            mImageList!![updateIndex].pictrue = null
        }
        imageAdapter?.setData(mImageList)
        refreshBtnEnable()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_article_publish
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the gallery pick.
         */
        private const val REQUEST_CODE_PICTURE = 100

        /**
         * Leaving articleBean null opens the screen for a new post; passing one opens it to edit
         * that post.
         */
        fun start(context: Context, id: String?, articleBean: CircleArticleBean? = null){
            var intent = Intent(context, ArticlePublishActivity::class.java)
            intent.putExtra("extra_id", id)
            intent.putExtra("extra_article", articleBean)
            context.startActivity(intent)
        }
    }

}
