/*
 * Shows the community layout as a swipeable screen; init does no further setup.
 */
package com.elmevex.royalq.member

import android.os.Bundle
import com.elmevex.royalq.R
import io.dcloud.component.common.BaseSwipeActivity

class CommunityActivity : BaseSwipeActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_community
    }

    override fun init(savedInstanceState: Bundle?) {
    }

}
