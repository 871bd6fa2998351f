/*
 * Decodes a base64 image on a background thread and saves it as a JPEG. convertBase64ToImage
 * returns a path, with an empty string meaning failure. onPostExecute uses that path to request a
 * media scan and show a toast. On Android 10 and later, saveSignImage first tries a MediaStore
 * insert; if it fails, the bytes are written straight to a file under DCIM.
 */
package io.dcloud.component.common.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import io.dcloud.baselib.util.ImageUtil
import io.dcloud.component.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.SoftReference
import java.util.Date

class SaveBaseToBitmap constructor(context: Context, private val imgurl: String) :
    AsyncTask<String, Void, String>() {
    /**
     * The context is held softly and set in init, so every reference.get() can return null once it
     * is cleared.
     */
    private val reference: SoftReference<Context>

    /**
     * The vararg params are ignored; the base64 text given to the constructor is used instead.
     */
    override fun doInBackground(vararg params: String?): String? {
        return convertBase64ToImage(imgurl, reference.get())
    }

    /**
     * result is never null, because convertBase64ToImage always returns a String. An empty string
     * means nothing was saved.
     */
    override fun onPostExecute(result: String) {
        Log.d("SaveImageextends", result)
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(reference.get(), R.string.save_fail, Toast.LENGTH_SHORT).show()
        } else {
            val file = File(result)
            MediaScannerConnection.scanFile(
                reference.get(), arrayOf(
                    file.absolutePath
                ),
                arrayOf("image/jpeg"), null
            )

            reference.get()?.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://$result")
                )
            )

            // On Android 10 and later a non-empty result can also mean the image went to MediaStore.
            if (file.exists() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Toast.makeText(reference.get(), R.string.save_success, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun convertBase64ToImage(base64Code: String, context: Context?): String {
        var path = ""
        val brand = Build.BRAND
        var outputStream: FileOutputStream? = null
        try {
            val IMG_FOLDER_NAME = "/EveryToken/ScreenImage"
            // No slash separates the folder constant from the timestamp. The file therefore lands
            // in the constant's parent folder, with the milliseconds appended to the last
            // segment's name.
            val imgName = IMG_FOLDER_NAME + Date().time + ".jpg"
            val brandPath: String
            // The first check is case-sensitive and the second ignores case. Both choose the
            // Camera subfolder; every other brand uses the DCIM root.
            if (brand == "xiaomi") {
                brandPath = Environment.getExternalStorageDirectory().path + "/DCIM/Camera/"
            } else if (brand.equals("Huawei", ignoreCase = true)) {
                brandPath = Environment.getExternalStorageDirectory().path + "/DCIM/Camera/"
            } else {
                brandPath = Environment.getExternalStorageDirectory().path + "/DCIM/"
            }
            // The full path's parent is created, so that the FileOutputStream below can open the
            // file.
            val file = File(brandPath + imgName).parentFile ?: File(brandPath)
            if (!file.exists()) {
                file.mkdirs()
            }
            val iconfile = File(brandPath + imgName)
            // On Android 10 and later, a successful MediaStore write returns the planned path even
            // though no file is written there. If the write fails, the code falls through to the
            // direct write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                var result = false
                result = saveSignImage(imgName, base64Code, context)
                if (result) {
                    return iconfile.absolutePath
                }
            }

            //初始化参数
            val decodeByte = ImageUtil.getBase64Image(base64Code)

            outputStream = FileOutputStream(iconfile)
            outputStream.write(decodeByte)
            path = iconfile.absolutePath
        } catch (ignored: IOException) {
        } finally {
            if (outputStream != null) {
                outputStream.flush()
                outputStream.close()
            }
        }
        return path
    }

    /**
     * 设置签名图片存储
     */
    fun saveSignImage(fileName: String, base64Code: String, activity: Context?): Boolean {
        return try {
            val cv = ContentValues()
            // fileName is the slash-containing name built by convertBase64ToImage.
            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            cv.put(
                MediaStore.MediaColumns.DATA,
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).path
            )
            cv.put(
                MediaStore.MediaColumns.MIME_TYPE,
                "image/JPEG"
            )
            val cr = activity!!.contentResolver
            val multimediaUri = cr.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv
            )
            if (multimediaUri != null) {
                val OutputStream = cr.openOutputStream(
                    multimediaUri
                )
                if (OutputStream != null) {
                    try {
                        val decodeByte = ImageUtil.getBase64Image(base64Code)
                        OutputStream.write(decodeByte)
                    } catch (e: IOException) {
                        return false
                    } finally {
                        OutputStream.flush()
                        OutputStream.close()
                    }
                    return true
                }
            }
            false
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * This runs during construction, so reference is set before execute can reach doInBackground.
     */
    init {
        reference = SoftReference(context)
    }
}
