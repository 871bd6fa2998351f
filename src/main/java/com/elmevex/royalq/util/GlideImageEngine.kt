/*
 * Implements the image browser's ImageEngine with Glide: each loadImage call starts a request into
 * the given ImageView and hides the progress view from the request's listener, whichever way the
 * request ends.
 */
package com.elmevex.royalq.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.maning.imagebrowserlibrary.ImageEngine

/**
 * Loads the image browser's pictures with Glide and hides the progress view once a load ends,
 * loaded or failed.
 */
class GlideImageEngine : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView, progressView: View) {
        Glide.with(context).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                progressView.visibility = View.GONE
                // Returning false lets Glide go on with its normal failure handling, such as
                // showing an error drawable when one is set.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                progressView.visibility = View.GONE
                // False here too, so Glide still puts the drawable into the ImageView itself.
                return false
            }
        }).into(imageView)
    }
}
