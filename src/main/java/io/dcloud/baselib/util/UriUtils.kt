package io.dcloud.baselib.util

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream

object UriUtils {
    /**
     * File path behind a file:// or content:// uri (media documents included), or null.
     */
    fun getPath(context: Context, uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        var contentUri = uri
        var selection: String? = null
        var args: Array<String>? = null
        if (DocumentsContract.isDocumentUri(context, uri) && uri.authority == "com.android.providers.media.documents") {
            val doc = DocumentsContract.getDocumentId(uri).split(":")
            contentUri = when (doc[0]) {
                "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
            selection = "_id=?"
            args = arrayOf(doc.getOrElse(1) { "" })
        }
        return try {
            context.contentResolver.query(contentUri, arrayOf(MediaStore.MediaColumns.DATA), selection, args, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The media store's uri for the image at path, or a file uri when the store does not list it;
     * null when there is no such file.
     */
    fun getImageContentUri(context: Context, path: String): Uri? {
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        try {
            context.contentResolver.query(images, arrayOf(MediaStore.Images.Media._ID),
                MediaStore.Images.Media.DATA + "=?", arrayOf(path), null)?.use {
                if (it.moveToFirst()) return ContentUris.withAppendedId(images, it.getLong(0))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val file = File(path)
        return if (file.exists()) Uri.fromFile(file) else null
    }

    fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? = try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * Writes the bitmap as a JPEG file, named by the current time, into dir; null if that fails.
     */
    fun getImageGalleryFile(dir: File, bitmap: Bitmap): File? = try {
        dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        file
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
