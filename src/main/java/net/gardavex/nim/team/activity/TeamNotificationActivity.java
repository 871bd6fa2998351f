/*
 * Holds two fragments in one container and switches between them with two tab labels, showing one
 * and hiding the other. onCreate either creates both fragments and adds them under tags "0" and
 * "1" with the second hidden, or finds them by those tags after recreation. It then hands both
 * fragments one shared callback that updates the badge at the given index. select recolors the
 * tabs and swaps visibility only when the chosen fragment is hidden.
 */
package net.gardavex.nim.team.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.widget.NimTitleBar;

import net.gardavex.nim.R;
import net.gardavex.nim.team.fragment.TeamInviteFragment;
import net.gardavex.nim.team.fragment.TeamManagerFragment;

/**
 * Team notifications in two tabs: 0, invitations to join a team (TeamInviteFragment); 1, requests
 * to join the teams the user manages (TeamManagerFragment). Each tab shows its pending count.
 */
public class TeamNotificationActivity extends UI {

    /**
     * index must be 0 or 1, the slot shared by fragments, tabs and counts; any other value would
     * be out of range for those arrays.
     */
    public interface CountChangeCallback {
        void change(int index, int count);
    }

    /**
     * The slot order matches tabs and counts, and select relies on 1 - index being the other slot.
     */
    private final Fragment[] fragments = new Fragment[2];
    private TextView[] tabs;
    private TextView[] counts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_notification_activity);
        ((NimTitleBar) findViewById(R.id.title_bar)).setOnLeftClickListener(this::finish);
        tabs = new TextView[]{findViewById(R.id.tv_tab_invite), findViewById(R.id.tv_tab_apply)};
        counts = new TextView[]{findViewById(R.id.tv_invite_count), findViewById(R.id.tv_apply_count)};
        CountChangeCallback callback = (index, count) -> {
            counts[index].setText(String.valueOf(count));
            // A count of 3 shows the badge with "3", while 0 or less hides the badge.
            counts[index].setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        };
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores both fragments, so looking them up by tag
        // keeps second copies from being stacked in the container.
        TeamInviteFragment invite = (TeamInviteFragment) fm.findFragmentByTag("0");
        TeamManagerFragment apply = (TeamManagerFragment) fm.findFragmentByTag("1");
        // Only invite is tested because both fragments are created and added together in one
        // transaction.
        if (invite == null) {
            invite = new TeamInviteFragment();
            apply = new TeamManagerFragment();
            // apply starts hidden, so the first screen already matches select(0) below.
            fm.beginTransaction().add(R.id.fl_container, invite, "0").add(R.id.fl_container, apply, "1").hide(apply).commit();
        }
        // The callback is set on every create, including after recreation, because it captures
        // this activity's badge views.
        invite.setCountChangeCallback(callback);
        apply.setCountChangeCallback(callback);
        fragments[0] = invite;
        fragments[1] = apply;
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(v -> select(index));
        }
        select(0);
    }

    private void select(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(ContextCompat.getColor(this, i == index ? R.color.color_336FEB : R.color.text_3));
        }
        // If the chosen fragment is already showing, no transaction is made. For example,
        // select(1) while invite is showing hides fragments[0] and shows fragments[1].
        if (fragments[index].isHidden()) {
            getSupportFragmentManager().beginTransaction().hide(fragments[1 - index]).show(fragments[index]).commit();
        }
    }
}
