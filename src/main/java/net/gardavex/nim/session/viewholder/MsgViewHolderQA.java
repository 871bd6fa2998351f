/*
 * Shows a list of common questions carried by a QAAttachment inside one chat bubble.
 * bindContentView builds a fresh QAAdapter each time and shows a "more" row when there are over
 * ten questions. Clicking that row hides it and calls showAll on the current adapter. Picking a
 * question stores a local outgoing text message with the question's content, then passes the
 * question's menu id to MessageListPanelHelper.notifyAnswer.
 */
package net.gardavex.nim.session.viewholder;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.business.extension.QAAttachment;
import com.netease.nim.uikit.business.session.helper.MessageListPanelHelper;
import com.netease.nim.uikit.business.session.module.AnnounceTitleBean;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import io.dcloud.baselib.util.OtherUtils;
import io.dcloud.component.common.utils.UserInfo;
import io.dcloud.component.common.widget.NoScrollLinearManager;

import net.gardavex.nim.R;

/**
 * 常见问题类型消息ViewHolder
 */

public class MsgViewHolderQA extends MsgViewHolderBase {

    private RecyclerView recycler_question;
    private QAAttachment qaAttachment;
    /**
     * Shared between bindContentView, which creates it, and the more-row click listener set up
     * earlier in inflateContentView.
     */
    private QAAdapter adapter;
    private LinearLayout ll_more;

    public MsgViewHolderQA(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.nim_message_item_qa;
    }

    @Override
    protected void inflateContentView() {
        recycler_question = (RecyclerView) view.findViewById(R.id.recycler_question);
        ll_more = (LinearLayout) view.findViewById(R.id.ll_more);
        this.ll_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated quick taps are ignored, so showAll is not triggered twice.
                if (OtherUtils.INSTANCE.isFastClick()) {
                    return;
                }
                ll_more.setVisibility(View.GONE);
                // The listener exists from inflation, but the adapter is only created on bind, so
                // it may still be null.
                if (null != adapter) {
                    adapter.showAll();
                }
            }
        });
    }

    @Override
    protected void bindContentView() {
        // Without an attachment, the previous binding's list and more-row visibility are left
        // unchanged.
        if (message.getAttachment() == null) return;
        qaAttachment = (QAAttachment) message.getAttachment();
        // The threshold is strict: 11 questions show the more row, while exactly 10 hide it.
        if (qaAttachment.getNotis().size() > 10) {
            ll_more.setVisibility(View.VISIBLE);
        } else {
            ll_more.setVisibility(View.GONE);
        }
        // A new adapter is made on every bind, so a recycled view does not keep the previous
        // message's list.
        adapter = new QAAdapter(context, qaAttachment.getNotis());
        NoScrollLinearManager layoutManager = new NoScrollLinearManager(context);
        recycler_question.setLayoutManager(layoutManager);
        recycler_question.setAdapter(adapter);
        adapter.setOnItemClickListener(new QAAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, final AnnounceTitleBean.Data data) {
                String im_username = UserInfo.Companion.getInstance().getUserBean().getIm_username();
                IMMessage imMessage = MessageBuilder.createTextMessage(message.getSessionId(),
                        message.getSessionType(),
                        data.getContent());
                // The message is stamped as sent by the current user, outgoing and successful, so
                // it appears as the user's own reply without any send.
                imMessage.setFromAccount(im_username);
                imMessage.setDirect(MsgDirectionEnum.Out);
                imMessage.setStatus(MsgStatusEnum.success);
                CustomMessageConfig customMessageConfig = new CustomMessageConfig();
                // Keeps this locally inserted message out of the session's unread count.
                customMessageConfig.enableUnreadCount = false;
                imMessage.setConfig(customMessageConfig);
                // Saved locally instead of sent; afterwards the chosen question's menu id is
                // handed to notifyAnswer.
                NIMClient.getService(MsgService.class).saveMessageToLocal(imMessage, true);
                //回答问题
                MessageListPanelHelper.getInstance().notifyAnswer(data.getMenuid());
            }
        });
    }
}
