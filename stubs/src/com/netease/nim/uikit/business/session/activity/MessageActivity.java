// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.session.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.SessionCustomization;
import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nim.uikit.business.session.module.Container;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;

import java.util.ArrayList;
import java.util.List;

/** The chat window: the session's messages, the session's action buttons and a text box. */
public class MessageActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_TYPE = "type";
    private String sessionId;
    private SessionTypeEnum sessionType;
    private final List<IMMessage> items = new ArrayList<>();
    private final List<BaseAction> actions = new ArrayList<>();
    private BaseMultiItemFetchLoadAdapter adapter;
    private RecyclerView list;

    private final Observer<List<IMMessage>> receive = messages -> {
        for (IMMessage m : messages) show(m);
        NIMClient.getService(MsgService.class).clearUnreadCount(sessionId, sessionType);
    };
    private final Observer<IMMessage> status = this::show;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getIntent().getStringExtra(EXTRA_ACCOUNT);
        sessionType = (SessionTypeEnum) getIntent().getSerializableExtra(EXTRA_TYPE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        String state = sessionType == SessionTypeEnum.P2P && NimUIKit.getOnlineStateContentProvider() != null
                ? NimUIKit.getOnlineStateContentProvider().getDetailDisplay(sessionId) : null;
        title.setText(UserInfoHelper.getUserTitleName(sessionId, sessionType) + (TextUtils.isEmpty(state) ? "" : "\n" + state));
        root.addView(title);
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BaseMultiItemFetchLoadAdapter(items);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(actionBar());
        LinearLayout input = new LinearLayout(this);
        final EditText text = new EditText(this);
        input.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton send = new ImageButton(this);
        send.setImageResource(android.R.drawable.ic_menu_send);
        send.setOnClickListener(v -> {
            String s = text.getText().toString();
            if (s.trim().isEmpty()) return;
            text.setText("");
            send(MessageBuilder.createTextMessage(sessionId, sessionType, s));
        });
        input.addView(send);
        root.addView(input);
        setContentView(root);
        MsgServiceObserve observe = NIMClient.getService(MsgServiceObserve.class);
        observe.observeReceiveMessage(receive, true);
        observe.observeMsgStatus(status, true);
        load();
    }

    private LinearLayout actionBar() {
        LinearLayout bar = new LinearLayout(this);
        SessionCustomization c = NimUIKit.getSessionCustomization(sessionType);
        if (c == null || c.actions == null) return bar;
        Container container = new Container(this, sessionId, sessionType);
        for (final BaseAction a : c.actions) {
            a.setContainer(container, actions.size());
            actions.add(a);
            Button b = new Button(this);
            b.setText(a.getTitleId());
            b.setOnClickListener(v -> a.onClick());
            bar.addView(b);
        }
        return bar;
    }

    private void load() {
        IMMessage anchor = MessageBuilder.createEmptyMessage(sessionId, sessionType, 0);
        // The stub loads one batch of up to 100 older messages, once, when the screen opens. The
        // kit's message list loads more pages as the user scrolls back.
        NIMClient.getService(MsgService.class).queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, 100, true)
                .setCallback(new RequestCallbackWrapper<List<IMMessage>>() {
                    @Override
                    public void onResult(int code, List<IMMessage> result, Throwable exception) {
                        if (result == null) return;
                        items.addAll(0, result);
                        for (IMMessage m : result) receipt(m);
                        adapter.notifyDataSetChanged();
                        list.scrollToPosition(Math.max(0, items.size() - 1));
                    }
                });
    }

    private void send(IMMessage message) {
        // The kit's message screen adds a sent message to its list as soon as it sends it. This
        // stub adds nothing here, so a sent message shows up only when the status observer reports
        // it.
        NIMClient.getService(MsgService.class).sendMessage(message, false).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                if (code != 200) Toast.makeText(MessageActivity.this, "IM error " + code, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Adds or redraws a message of this session. */
    private void show(IMMessage m) {
        if (!sessionId.equals(m.getSessionId()) || sessionType != m.getSessionType()) return;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUuid().equals(m.getUuid())) {
                items.set(i, m);
                adapter.notifyItemChanged(i);
                return;
            }
        }
        items.add(m);
        receipt(m);
        adapter.notifyItemInserted(items.size() - 1);
        list.scrollToPosition(items.size() - 1);
    }

    private void receipt(IMMessage m) {
        if (m.getDirect() == MsgDirectionEnum.In && m.needMsgAck()) {
            NIMClient.getService(MsgService.class).sendTeamMessageReceipt(m);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stub clears the unread count on resume. The kit's message screen instead tells the
        // SDK which account is being chatted with, and clears that again when it pauses.
        NIMClient.getService(MsgService.class).clearUnreadCount(sessionId, sessionType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int index = (requestCode >> 8) - 1;
        if (resultCode == RESULT_OK && index >= 0 && index < actions.size()) {
            actions.get(index).onActivityResult(requestCode & 0xff, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        MsgServiceObserve observe = NIMClient.getService(MsgServiceObserve.class);
        observe.observeReceiveMessage(receive, false);
        observe.observeMsgStatus(status, false);
        super.onDestroy();
    }
}
