/*
 * Loads an image from a URL string or a raw byte array into an ImageView through Glide. Each pair
 * of overloads ties the request to a Context, an Activity or a Fragment. Every overload silently
 * does nothing when its owner is null.
 */
package io.dcloud.component.common.utils

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide

object GlideUtil {
    /**
     * Kotlin picks the most specific overload, so an Activity argument goes to the Activity
     * version below, not to this one.
     */
    fun load(context: Context?, url: String, imageView: ImageView) {
        context?.let {
            Glide.with(it).load(url).into(imageView)
        }
    }

    fun load(context: Context?, model: ByteArray, imageView: ImageView) {
        context?.let {
            Glide.with(it)
                .load(model)
                .into(imageView)
        }
    }

    fun load(activity: Activity?, url: String, imageView: ImageView) {
        activity?.let {
            // Skipping a destroyed activity avoids Glide's refusal to start loads for one.
            if (!it.isDestroyed) {
                Glide.with(activity).load(url).into(imageView)
            }
        }
    }

    fun load(activity: Activity?, model: ByteArray, imageView: ImageView) {
        activity?.let {
            if (!it.isDestroyed) {
                Glide.with(activity)
                    .load(model)
                    .into(imageView)
            }
        }
    }

    fun load(fragment: Fragment?, url: String, imageView: ImageView) {
        fragment?.let {
            // A fragment with no host activity is skipped, because Glide cannot start a request
            // for a detached fragment.
            if (it.activity != null) {
                Glide.with(it)
                    .load(url)
                    .into(imageView)
            }
        }
    }

    fun load(fragment: Fragment?, model: ByteArray, imageView: ImageView) {
        fragment?.let {
            if (it.activity != null) {
                Glide.with(it)
                    .load(model)
                    .into(imageView)
            }
        }
    }
}
