// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.ui.recyclerview.adapter;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

/** The message list of the chat window: registered view holders, else a line of text. */
public class BaseMultiItemFetchLoadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Unlike the kit's adapter, which pages older and newer messages in through fetch-more and
     * load-more handling, this one shows only the list it was given.
     */
    private final List<IMMessage> items;
    private final List<Class<? extends MsgViewHolderBase>> holderTypes = new ArrayList<>();

    public BaseMultiItemFetchLoadAdapter(List<IMMessage> items) {
        this.items = items;
    }

    public List<IMMessage> getData() {
        return items;
    }

    /** Share of the attachment transferred; the stand-in SDK copies files at once. */
    public float getProgress(IMMessage message) {
        return message.getAttachStatus() == AttachStatusEnum.transferred ? 1f : 0f;
    }

    @Override
    public int getItemViewType(int position) {
        Class<? extends MsgViewHolderBase> c = NimUIKit.getMsgItemViewHolder(items.get(position).getAttachment());
        if (c == null) return 0;
        if (!holderTypes.contains(c)) holderTypes.add(c);
        return holderTypes.indexOf(c) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            TextView text = new TextView(parent.getContext());
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setPadding(24, 12, 24, 12);
            return new RecyclerView.ViewHolder(text) {
            };
        }
        try {
            MsgViewHolderBase h = holderTypes.get(viewType - 1).getConstructor(BaseMultiItemFetchLoadAdapter.class).newInstance(this);
            return new Holder(h.create(parent), h);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        IMMessage m = items.get(position);
        if (holder instanceof Holder) {
            ((Holder) holder).msg.bind(m);
            return;
        }
        TextView text = (TextView) holder.itemView;
        text.setGravity(m.getDirect() == MsgDirectionEnum.In ? Gravity.START : Gravity.END);
        text.setText(m.getMsgType() == MsgTypeEnum.tip ? m.getContent() : UserInfoHelper.getUserName(m.getFromAccount()) + ": " + digest(m));
    }

    private static String digest(IMMessage m) {
        if (m.getMsgType() == MsgTypeEnum.text) return m.getContent();
        if (m.getAttachment() instanceof FileAttachment) return "[" + m.getMsgType() + "] " + ((FileAttachment) m.getAttachment()).getDisplayName();
        return "[" + m.getMsgType() + "] " + m.getContent();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final MsgViewHolderBase msg;

        Holder(View itemView, MsgViewHolderBase msg) {
            super(itemView);
            this.msg = msg;
        }
    }
}
