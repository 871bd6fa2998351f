/*
 * Declares a screen that only inflates its gallery layout and does no setup in init.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import com.elmevex.royalq.R
import io.dcloud.component.common.BaseActivity

class LargeGalleryActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_large_gallery

    override fun init(savedInstanceState: Bundle?) {
    }


}
