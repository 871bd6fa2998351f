/*
 * Turns views into bitmaps and writes a bitmap to a PNG file under the external DCIM folder.
 * getViewGroupBitmap draws a whole ViewGroup off screen, so content scrolled out of view is
 * included. getBitmap instead crops the activity window's rendered image to one view's on-screen
 * rectangle. saveBitmap can take the result of either one, asks the media scanner to index the
 * file and reports the outcome with a toast. The methods share no state, so they can be called in
 * any order.
 */
package io.dcloud.component.common.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import io.dcloud.component.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

object BitmapUtil {

    fun getViewGroupBitmap(viewGroup: ViewGroup): Bitmap {
        // The height is the last child's bottom edge plus its bottom margin, for example 800 + 16
        // = 816 px. It stays 0 when the group has no children.
        var vh = 0
        if (viewGroup.childCount > 0) {
            val childView = viewGroup.getChildAt(viewGroup.childCount - 1)
            val childViewBottom = childView.bottom
            // Each last child must use MarginLayoutParams, otherwise this cast throws
            // ClassCastException.
            val params = childView.layoutParams as ViewGroup.MarginLayoutParams
            vh = (childViewBottom + params.bottomMargin)
        }
        // The width comes from measuredWidth, so the group must already have been measured.
        // ARGB_4444 stores each pixel in 2 bytes.
        val temBitmap = Bitmap.createBitmap(
            viewGroup.measuredWidth, vh,
            Bitmap.Config.ARGB_4444
        )
        val canvas = Canvas(temBitmap)
        viewGroup.draw(canvas)
        return temBitmap
    }

    fun getBitmap(v: View, activity: Activity): Bitmap? {
        val decorView: View = activity.window.decorView
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()
        var bitmap: Bitmap? = decorView.drawingCache
        if (bitmap != null) {
            val width = v.width
            val height = v.height
            val location = IntArray(2)
            // The screen position is used as the offset into the decor bitmap. For example, a
            // 1080x400 view at (0, 200) is cut from rows 200 to 599.
            v.getLocationOnScreen(location)
            bitmap = Bitmap.createBitmap(
                bitmap,
                location[0],
                location[1],
                width,
                height
            )
        }
        return bitmap
    }

    @Throws(IOException::class)
    fun saveBitmap(bmp: Bitmap, activity: Activity) {
        val albumPath: String
        // Only an exact, case-sensitive match on the brand string picks the Camera subfolder.
        if (Build.BRAND == "Xiaomi") {
            albumPath =
                Environment.getExternalStorageDirectory().path + "/DCIM/Camera//EveryToken/ScreenImage"
        } else {
            albumPath =
                Environment.getExternalStorageDirectory().path + "/DCIM//EveryToken/ScreenImage"
        }
        val time = Date().time
        var fos: FileOutputStream? = null
        try {
            val appDir = File(albumPath)
            // The name is Screen_ plus the current milliseconds, so calls made in different
            // milliseconds never overwrite each other.
            val file = File(albumPath + "/Screen_" + time + ".png")
            if (!appDir.exists()) {
                appDir.mkdirs()
            }

            if (!file.exists()) {
                file.createNewFile()
            }
            fos = FileOutputStream(file)
            // PNG is lossless, so the quality value 90 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos)
            val uri = Uri.fromFile(file)
            activity.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    uri
                )
            )
            MediaScannerConnection.scanFile(
                activity, arrayOf(file.absolutePath),
                arrayOf("image/png"), null
            )

            // The success toast appears only if the file exists after writing. An exception from
            // any step shows the fail toast instead.
            if (file.exists()) {
                Toast.makeText(activity, activity.getString(R.string.save_success), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.save_fail), Toast.LENGTH_SHORT).show()
        } finally {
            // Errors from flush or close are not caught here; they reach the caller, as the
            // @Throws declaration warns.
            fos?.flush()
            fos?.close()
        }
    }


}
