/*
 * Hosts a ZXing capture fragment inside a screen with a back button, a gallery picker, a torch
 * checkbox and an animated scan line. The fragment reports each decode through analyzeCallback,
 * whether the image came from the camera or from a picked picture. Depending on the boolean extra
 * read in init, the text either goes back to the caller through setResult or is passed to
 * ScanResultActivity, and the screen finishes in both cases. Picked images go through
 * getImagePath, then UriUtils builds a content URI, a bitmap and a cached file, and that file is
 * handed to the fragment. onDestroy clears the callback and fragment references that init set up.
 */
package com.elmevex.royalq.scan

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.elmevex.royalq.R
import com.elmevex.royalq.util.AppUtil
import com.uuzuche.lib_zxing.activity.CaptureFragment
import com.uuzuche.lib_zxing.activity.CodeUtils
import com.uuzuche.lib_zxing.activity.ZXingLibrary

import io.dcloud.baselib.util.SizeUtils
import io.dcloud.baselib.util.UriUtils
import io.dcloud.component.common.BaseActivity

class QrScanActivity : BaseActivity() {

    companion object {
        /**
         * The same key names the boolean the caller sends in and the string sent back in the
         * result intent, so a caller passing true reads the decoded text under this key.
         */
        const val EXTRA_RESULT = "extra_result"
    }

    private var captureFragment: CaptureFragment? = null
    /**
     * False by default, so scan results open ScanResultActivity unless the starting intent asked
     * for the result to be returned.
     */
    private var extra_result: Boolean = false

    /**
     * Both callbacks end with finish(), so one decode, successful or not, closes the scanner.
     */
    private var analyzeCallback: CodeUtils.AnalyzeCallback? = object : CodeUtils.AnalyzeCallback {
        override fun onAnalyzeSuccess(mBitmap: Bitmap, result: String) {
            if (extra_result) {
                val intent = Intent()
                intent.putExtra(EXTRA_RESULT, result)
                setResult(Activity.RESULT_OK, intent)
            } else {
                ScanResultActivity.start(this@QrScanActivity, result)
            }
            finish()
        }

        // In return mode the caller still gets RESULT_OK, but with no extra, so its EXTRA_RESULT
        // string is null; otherwise ScanResultActivity receives null, which its dealWithResult
        // treats as an invalid code.
        override fun onAnalyzeFailed() {
            if (extra_result) {
                setResult(Activity.RESULT_OK)
            } else {
                ScanResultActivity.start(this@QrScanActivity, null)
            }
            finish()
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_qr_scan

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarColor(ContextCompat.getColor(this, R.color.color_black))
        setStatusBarMode(this, false)
        // The elvis covers a null intent as well as a missing extra.
        extra_result = intent?.getBooleanExtra(EXTRA_RESULT, false) ?: false

        ZXingLibrary.initDisplayOpinion(this)
        captureFragment = CaptureFragment()
        // The custom scan view layout and the callback are set on the fragment before the
        // transaction commits, so the fragment already has both when it is attached to
        // my_scan_container.
        CodeUtils.setFragmentArgs(captureFragment, R.layout.layout_qr_scan_view)
        captureFragment?.setAnalyzeCallback(analyzeCallback)
        supportFragmentManager.beginTransaction().replace(R.id.my_scan_container, captureFragment!!).commit()

        // When CaptureFragment.onLoad fires, the scan line stops animating and is taken out of the
        // layout with GONE.
        CaptureFragment.onLoad {
            findViewById<ImageView>(R.id.scan_line).clearAnimation()
            findViewById<ImageView>(R.id.scan_line).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.iv_return).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            try {
                // Request code 3 is the only case onActivityResult handles; if no app can pick
                // images, the exception is only logged and the tap has no effect.
                val intent = Intent(Intent.ACTION_PICK, null)
                intent.type = "image/*"
                startActivityForResult(intent, 3)
            } catch (exception: ActivityNotFoundException) {
                exception.printStackTrace()
            }
        }
        findViewById<CheckBox>(R.id.lamp_p).setOnClickListener {
            // The checkbox has already toggled when the click listener runs, so isChecked is the
            // new torch state.
            CodeUtils.isLightEnable(findViewById<CheckBox>(R.id.lamp_p).isChecked)
        }
        startScanLineAnimation()
    }

    override fun onDestroy() {
        findViewById<ImageView>(R.id.scan_line).clearAnimation()
        analyzeCallback = null
        captureFragment = null
        super.onDestroy()
    }

    /**
     * Moves the scan line downward from 0 to dp2px(225) pixels over 4000 ms and repeats forever,
     * with an alpha animation of the same duration running alongside it.
     */
    private fun startScanLineAnimation() {
        var animationSet: AnimationSet? = null
        var animation: Animation? = null
        var action: Animation? = null
        val translateAnimation = TranslateAnimation(
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, 0f,
            Animation.ABSOLUTE, SizeUtils.dp2px(225f).toFloat())
        translateAnimation.duration = 4000
        translateAnimation.repeatCount = Animation.INFINITE
        action = translateAnimation
        animation = AlphaAnimation(0f, 10f)
        animation.duration = 4000
        animation.repeatCount = Animation.INFINITE
        // With false, each child keeps its own interpolator; both children share the 4000 ms
        // duration, so they restart together.
        animationSet = AnimationSet(false)
        animationSet.addAnimation(action)
        animationSet.addAnimation(animation)
        findViewById<ImageView>(R.id.scan_line).animation = animationSet
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and results without data are ignored.
        if (resultCode == Activity.RESULT_OK && null != data) {
            when (requestCode) {
                // image picked from the gallery: copy it to the cache and decode it
                3 -> {
                    val imageUri = data.data
                    // The path is read from the MediaStore DATA column; the method returns without
                    // decoding if no path is found.
                    val path = getImagePath(imageUri!!)
                    if (path.isNullOrEmpty()) return
                    // Each step returns silently if it yields null, so a decode starts only after
                    // the path, content URI, bitmap and cache file have all been produced.
                    val uri = UriUtils.getImageContentUri(this, path) ?: return
                    val bitmapFrom = UriUtils.getBitmapFromUri(this, uri) ?: return
                    val galleryFile = UriUtils.getImageGalleryFile(AppUtil.getAppCacheDir(this), bitmapFrom) ?: return
                    captureFragment?.handleDecode2Album(galleryFile.absolutePath)
                }
            }
        }
    }

    private fun handleImageBeforeKitKat(data: Intent) {
        val path = getImagePath(data.data, null)
        if ((captureFragment != null && path!!.isNotEmpty())) {
            captureFragment?.handleDecode2Album(path)
        }
    }

    @TargetApi(19)
    private fun handleImageOnKitKat(data: Intent) {
        var imgPath: String? = null
        val uri = data.data
        if (DocumentsContract.isDocumentUri(this, uri)) {
            val docId = DocumentsContract.getDocumentId(uri)
            if ("com.android.providers.media.documents" == uri?.authority) {
                val id = docId.split(Regex(":")).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                val selection = MediaStore.Images.Media._ID + "=" + id
                imgPath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection)
            } else if ("com.android.providers.downloads.documents" == uri?.authority) {
                val contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(docId)!!)
                imgPath = getImagePath(contentUri, null)
            }
        } else if (uri?.scheme!!.equals("content", ignoreCase = true)) {
            imgPath = getImagePath(uri, null)
        }
        if ((captureFragment != null && !imgPath.isNullOrEmpty())) {
            captureFragment?.handleDecode2Album(imgPath)
        }
    }

    /**
     * Queries the URI with an optional selection and reads the DATA column of the first row;
     * returns null if the cursor is null, has no rows or lacks that column. The cursor is closed
     * whenever one was returned.
     */
    private fun getImagePath(uri: Uri?, selection: String? = null): String? {
        var path: String? = null
        val cursor = contentResolver.query(uri!!, null, selection, null, null)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                if (index >= 0) path = cursor.getString(index)
            }
            cursor.close()
        }
        return path
    }

}
