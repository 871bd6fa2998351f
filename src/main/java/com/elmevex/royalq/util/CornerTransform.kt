package com.elmevex.royalq.util

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Glide transformation rounding each corner with its own radius (px), after an optional
 * centre crop to the target size.
 */
data class CornerTransform(
    private val centerCrop: Boolean,
    private val leftTop: Int,
    private val leftBottom: Int,
    private val rightTop: Int,
    private val rightBottom: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val source = if (centerCrop) TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight) else toTransform
        return TransformationUtils.roundedCorners(
            pool, source, leftTop.toFloat(), rightTop.toFloat(), rightBottom.toFloat(), leftBottom.toFloat()
        )
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(toString().toByteArray(Charsets.UTF_8))
    }
}
