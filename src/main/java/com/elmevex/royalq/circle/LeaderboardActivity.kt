/*
 * Shows a leaderboard screen with a translucent, mode-adjusted status bar and a title-bar icon
 * that explains the ranking lists. Tapping the right icon builds one message from string resources
 * and shows it in a dialog that only its button can close.
 */
package com.elmevex.royalq.circle

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.elmevex.royalq.R
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.widget.TitleBar

class LeaderboardActivity : BaseSwipeActivity() {

    override fun getLayoutId(): Int = R.layout.activity_leaderboard

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)

        findViewById<TitleBar>(R.id.title_bar).setOnRightIconClickListener(object :
            TitleBar.OnRightIconClickListener {
            override fun onRightIconClick() {
                // The message joins two label and tip pairs, each ended by a semicolon and
                // newline, then a blank line before the closing rank title.
                val sb = StringBuilder()
                sb.append(getString(R.string.personal_income_list)).append(": ").append(
                    getString(R.string.personal_income_list_tips)
                ).append(";\n")
                sb.append(getString(R.string.circle_leader_income_list)).append(": ").append(
                    getString(R.string.circle_leader_income_list_tips)
                ).append(";\n\n")
                sb.append(getString(R.string.total_profit_rank_title))

                // With cancelable set to false, neither back press nor an outside touch dismisses
                // the dialog; the positive button with a null listener just closes it.
                AlertDialog.Builder(this@LeaderboardActivity)
                    .setMessage(sb.toString())
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.i_know), null)
                    .show()
            }
        })
    }
}
