package io.dcloud.component.common

import android.os.Bundle

/**
 * Base for screens that must not be closed by a swipe from the edge (main, login, lock and
 * set-up screens); otherwise the same as BaseSwipeActivity.
 */
abstract class BaseActivity : BaseSwipeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSwipeBackEnable(false)
    }
}
