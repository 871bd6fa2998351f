/*
 * Adds an input-panel action that opens a screen for composing a read-receipt message. When that
 * screen returns with request code 8, it builds a team text message from the "extra_content"
 * string, marks it for acknowledgement and sends it. Teams with more than 100 members get a toast
 * and the screen is not opened.
 */
package net.gardavex.nim.session.action;

import android.content.Intent;

import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.impl.cache.TeamDataCache;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.model.Team;

import net.gardavex.nim.R;
import net.gardavex.nim.session.activity.SendAckMsgActivity;

public class AckMessageAction extends BaseAction {
    public AckMessageAction() {
        super(R.drawable.message_plus_ack_selector, R.string.input_panel_ack_msg);
    }

    @Override
    public void onClick() {
        Team team = TeamDataCache.getInstance().getTeamById(getContainer().account);
        // A team not found in the cache passes this check, and a team of exactly 100 members is
        // allowed.
        if(team != null && team.getMemberCount() > 100){
            ToastHelper.showToast(getContainer().activity, "已读回执适用于小于100人的群");
            return;
        }
        SendAckMsgActivity.startActivity(getContainer().activity, getContainer().account, makeRequestCode(8));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 8) {
            String content = data.getStringExtra("extra_content");
            IMMessage message = MessageBuilder.createTextMessage(getContainer().account, SessionTypeEnum.Team, content);
            message.setMsgAck();
            sendMessage(message);
        }
    }
}
