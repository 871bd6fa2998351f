/*
 * Settings screen for a floating market window. It loads the stored preferences into fields and
 * views, then saves each change the user makes. After saving, it starts FloatMarketWindowService
 * with an action string that names the setting that changed. The on/off flag is stored in an
 * SPUtils instance keyed by the current user's id. Lock, font size, alpha and count use the
 * default instance. The fields must be loaded before initDialog runs, because each dialog's
 * preselected row is computed from them at construction.
 */
package com.elmevex.royalq.member

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View

import com.elmevex.royalq.R
import com.elmevex.royalq.dialog.BottomCheckDialog
import com.elmevex.royalq.dialog.ReminderListDialog

import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SPUtils
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.PermissionUtil
import io.dcloud.component.common.utils.UserInfo

import kotlinx.android.synthetic.main.activity_market_window_setting.*

class MarketWindowSettingActivity : BaseSwipeActivity(), View.OnClickListener {
    companion object {
        const val FONT_SMALL = "small"
        const val FONT_STANDARD = "standard"
        const val FONT_LARGE = "large"

        /**
         * Alpha levels are kept as strings. They are stored as-is and passed to
         * OtherUtils.percentNumberFormatLocal for display, both in the summary text and in the
         * dialog rows.
         */
        const val ALPHA_30 = "0.3"
        const val ALPHA_50 = "0.5"
        const val ALPHA_75 = "0.75"

        const val COUNT_1 = 1
        const val COUNT_3 = 3
        const val COUNT_5 = 5
    }

    // Assigned in init before any click listener is attached, so the iv_right click never reaches
    // it uninitialised.
    private lateinit var reminderDialog: ReminderListDialog
    // Created in initDialog. onClick reaches these dialogs through ?.show().
    private var fontSizeDialog: BottomCheckDialog? = null
    private var bgAlphaDialog: BottomCheckDialog? = null
    private var showCountDialog: BottomCheckDialog? = null

    // These defaults are replaced in init by the stored values. They apply only where nothing has
    // been stored yet.
    private var fontSize = FONT_STANDARD
    private var bgAlpha = ALPHA_75
    private var showCount = COUNT_5

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        val reminderList = ArrayList<String>()
        reminderList.add(getString(R.string.float_window_desc1))
        reminderList.add(getString(R.string.float_window_desc2))
        reminderDialog =
            ReminderListDialog(this, reminderList, false, getString(R.string.floating_window_display))
        // The display flag is read per user, using the user id or an empty string when there is no
        // user bean. When the flag is off, the settings block is hidden and the reminder dialog is
        // shown every time the screen opens.
        if (SPUtils.getInstance(UserInfo.getInstance().getUserBean()?.id ?: "")
                .getBoolean("sp_float_show", false)
        ) {
            iv_window_display.isSelected = true
            layout_set.visibility = View.VISIBLE
        } else {
            reminderDialog.show()
            iv_window_display.isSelected = false
            layout_set.visibility = View.GONE
        }
        // Unlike the display flag, the lock state comes from the default SPUtils instance, so it
        // is not separated by user.
        iv_window_lock.isSelected = SPUtils.getInstance().getBoolean("sp_float_lock", false)
        // The elvis fallback covers getString returning null, so fontSize is never null.
        fontSize = SPUtils.getInstance().getString("sp_float_font_size", FONT_STANDARD) ?: FONT_STANDARD
        refreshFontSize()
        bgAlpha = SPUtils.getInstance().getString("sp_float_bg_alpha", ALPHA_75) ?: ALPHA_75
        tv_background_alpha.text = OtherUtils.percentNumberFormatLocal(bgAlpha)
        showCount = SPUtils.getInstance().getInt("sp_float_show_count", COUNT_5)
        tv_display_count.text = String.format(getString(R.string.count_number), showCount)

        // Must stay after the preference loads above. Otherwise the dialogs would preselect rows
        // from the field defaults rather than the stored values.
        initDialog()

        iv_return.setOnClickListener(this)
        iv_right.setOnClickListener(this)
        iv_window_display.setOnClickListener(this)
        iv_window_lock.setOnClickListener(this)
        layout_font_size.setOnClickListener(this)
        layout_background_alpha.setOnClickListener(this)
        layout_show_count.setOnClickListener(this)
    }

    // Any stored value other than large or small, including an unknown string, is shown as
    // standard.
    private fun refreshFontSize() {
        tv_font_size.text = when (fontSize) {
            FONT_LARGE -> getString(R.string.font_large)
            FONT_SMALL -> getString(R.string.font_small)
            else -> getString(R.string.font_standard)
        }
    }

    private fun initDialog() {
        // The row order is small, large, standard. The index mapping below and the one in
        // onItemClick must both follow this order. For example, stored "large" preselects row 1,
        // and tapping row 2 sets FONT_STANDARD.
        fontSizeDialog = BottomCheckDialog(this, ArrayList<String>().apply {
            add(getString(R.string.font_small))
            add(getString(R.string.font_large))
            add(getString(R.string.font_standard))
        }, when (fontSize) {
            FONT_SMALL -> 0
            FONT_LARGE -> 1
            else -> 2
        }, object : BottomCheckDialog.Callback {
            override fun onItemClick(position: Int) {
                fontSize = when (position) {
                    0 -> FONT_SMALL
                    1 -> FONT_LARGE
                    else -> FONT_STANDARD
                }
                SPUtils.getInstance().put("sp_float_font_size", fontSize)
                refreshFontSize()
                // The preference is written before the intent is sent. Only the action string
                // tells the service what changed; the intent carries no value.
                val intent = Intent(this@MarketWindowSettingActivity, FloatMarketWindowService::class.java)
                intent.action = "action_update_font"
                startService(intent)
            }
        })

        bgAlphaDialog = BottomCheckDialog(this, ArrayList<String>().apply {
            // The !! throws if the formatter returns null for one of these constants.
            add(OtherUtils.percentNumberFormatLocal(ALPHA_30)!!)
            add(OtherUtils.percentNumberFormatLocal(ALPHA_50)!!)
            add(OtherUtils.percentNumberFormatLocal(ALPHA_75)!!)
        }, when (bgAlpha) {
            ALPHA_30 -> 0
            ALPHA_50 -> 1
            else -> 2
        }, object : BottomCheckDialog.Callback {
            override fun onItemClick(position: Int) {
                bgAlpha = when (position) {
                    0 -> ALPHA_30
                    1 -> ALPHA_50
                    else -> ALPHA_75
                }
                SPUtils.getInstance().put("sp_float_bg_alpha", bgAlpha)
                tv_background_alpha.text = OtherUtils.percentNumberFormatLocal(bgAlpha)
                val intent = Intent(this@MarketWindowSettingActivity, FloatMarketWindowService::class.java)
                intent.action = "action_update_alpha"
                startService(intent)
            }
        })

        // The rows hold the count_number text for 1, 3 and 5. Row 2 also works as the fallback, so
        // a stored count such as 4 preselects the 5 row.
        showCountDialog = BottomCheckDialog(this, ArrayList<String>().apply {
            add(String.format(getString(R.string.count_number), COUNT_1))
            add(String.format(getString(R.string.count_number), COUNT_3))
            add(String.format(getString(R.string.count_number), COUNT_5))
        }, when (showCount) {
            COUNT_1 -> 0
            COUNT_3 -> 1
            else -> 2
        }, object : BottomCheckDialog.Callback {
            override fun onItemClick(position: Int) {
                showCount = when (position) {
                    0 -> COUNT_1
                    1 -> COUNT_3
                    else -> COUNT_5
                }
                SPUtils.getInstance().put("sp_float_show_count", showCount)
                // The summary uses the same count_number format as the dialog rows, so both show
                // the same text.
                tv_display_count.text = String.format(getString(R.string.count_number), showCount)
                val intent = Intent(this@MarketWindowSettingActivity, FloatMarketWindowService::class.java)
                intent.action = "action_update_count"
                startService(intent)
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_return -> finish()
            R.id.iv_right -> reminderDialog.show()
            // Switching off clears the per-user flag, hides the settings block and stops the
            // service outright, with no action intent. Switching on goes through the permission
            // request instead.
            R.id.iv_window_display -> {
                if (iv_window_display.isSelected) {
                    iv_window_display.isSelected = false
                    SPUtils.getInstance(UserInfo.getInstance().getUserBean()?.id ?: "")
                        .put("sp_float_show", false)
                    layout_set.visibility = View.GONE
                    stopService(Intent(this@MarketWindowSettingActivity, FloatMarketWindowService::class.java))
                } else {
                    // The floating window is only turned on once the overlay permission is granted
                    PermissionUtil.requestPermission(
                        this,
                        { isAllPermissionGranted, _, _ ->
                            if (isAllPermissionGranted) {
                                // The state only changes inside the granted branch. If the
                                // permission is refused, the switch, the stored flag and the
                                // layout all stay as they were.
                                iv_window_display.isSelected = true
                                SPUtils.getInstance(UserInfo.getInstance().getUserBean()?.id ?: "")
                                    .put("sp_float_show", true)
                                layout_set.visibility = View.VISIBLE

                                val intent =
                                    Intent(this@MarketWindowSettingActivity, FloatMarketWindowService::class.java)
                                // action_float_show is sent only after the flag is saved and the
                                // settings block is visible.
                                intent.action = "action_float_show"
                                startService(intent)
                            }
                        }, *arrayOf(Manifest.permission.SYSTEM_ALERT_WINDOW)
                    )
                }
            }
            // Each tap inverts the lock, persists it and then sends action_float_lock. The same
            // action is used for both directions.
            R.id.iv_window_lock -> {
                if (iv_window_lock.isSelected) {
                    iv_window_lock.isSelected = false
                    SPUtils.getInstance().put("sp_float_lock", false)
                } else {
                    iv_window_lock.isSelected = true
                    SPUtils.getInstance().put("sp_float_lock", true)
                }
                val intent = Intent(this@MarketWindowSettingActivity, FloatMarketWindowService::class.java)
                intent.action = "action_float_lock"
                startService(intent)
            }
            // Each dialog opens with the row that initDialog picked from the values loaded in
            // init.
            R.id.layout_font_size -> fontSizeDialog?.show()
            R.id.layout_background_alpha -> bgAlphaDialog?.show()
            R.id.layout_show_count -> showCountDialog?.show()
        }
    }

    // Supplies the layout whose views the synthetic properties above refer to.
    override fun getLayoutId(): Int {
        return R.layout.activity_market_window_setting
    }
}
