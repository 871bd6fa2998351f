// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.ui.imageview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

import de.hdodenhof.circleimageview.CircleImageView;

/** A round avatar; grey while there is no image. */
public class HeadImageView extends CircleImageView {
    /**
     * A flat grey fill stands in for the kit's default avatar picture; it shows for an empty URL,
     * while an image loads and when loading fails.
     */
    private static final Drawable EMPTY = new ColorDrawable(0xFFCCCCCC);

    public HeadImageView(Context context) {
        super(context);
    }

    public HeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadBuddyAvatar(String account) {
        UserInfo u = NimUIKit.getUserInfoProvider().getUserInfo(account);
        loadAvatar(u == null ? null : u.getAvatar());
    }

    public void loadBuddyAvatar(IMMessage message) {
        loadBuddyAvatar(message.getFromAccount());
    }

    public void loadTeamIconByTeam(Team team) {
        loadAvatar(team == null ? null : team.getIcon());
    }

    public void loadAvatar(String url) {
        if (TextUtils.isEmpty(url)) {
            Glide.with(this).clear(this);
            setImageDrawable(EMPTY);
        } else {
            Glide.with(this).load(url).placeholder(EMPTY).error(EMPTY).dontAnimate().into(this);
        }
    }
}
