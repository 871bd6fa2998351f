/*
 * Lists the messages one member sent in a team by paging backward through local history.
 * getLocalHistory queries batches of older messages from an anchor, and the shared callback keeps
 * only the member's messages, appending them to items until a page fills. Between queries it moves
 * the anchor and queries again while full batches keep coming back. Pull-to-refresh clears items
 * and the anchor; load-more keeps both and only resets the per-page count. Tapping a row opens
 * that message.
 */
package net.gardavex.nim.session.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.github.jdsjlzx.ItemDecoration.DividerDecoration;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.search.DisplayMessageActivity;
import com.netease.nim.uikit.widget.NimEmptyView;
import com.netease.nim.uikit.widget.NimTitleBar;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;

import io.dcloud.baselib.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

import net.gardavex.nim.session.adapter.MemberHistoryAdapter;

public class MemberHistoryActivity extends AppCompatActivity {

    private static final String EXTRA_TEAMID = "teamId";
    private static final String EXTRA_MEMBER_ACCOUNT = "memberAccount";
    private String teamId;
    private String memberAccount;
    private NimTitleBar titleBar;
    private LRecyclerView mRecyclerView;
    private MemberHistoryAdapter mAdapter;
    private Context mContext;
    private List<IMMessage> items = new ArrayList<>();
    /**
     * The message the next query reads older messages from; null means start over with an empty
     * anchor.
     */
    private IMMessage anchor;
    private NimEmptyView emptyView;
    /**
     * Batch size per local query, which can be larger than the page because most messages in a
     * batch may come from other members.
     */
    private int loadMsgCount = 50;
    private int pageSize = 20;
    private boolean isLoadMore = false;
    /**
     * Matches found for the page now being filled; it is also passed to refreshComplete.
     */
    private int loadCount = 0;

    private LRecyclerViewAdapter mLRecyclerViewAdapter;
    private View footerView;

    public static void start(Context context, String teamId, String memberAccount) {
        Intent intent = new Intent(context, MemberHistoryActivity.class);
        intent.putExtra(EXTRA_TEAMID, teamId);
        intent.putExtra(EXTRA_MEMBER_ACCOUNT, memberAccount);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.INSTANCE.setStatusBarMode(this, true);
        StatusBarUtils.INSTANCE.setColor(this, ContextCompat.getColor(this, R.color.color_white));
        setContentView(R.layout.activity_message_history_member);
        mContext = this;
        parseIntent();
        initView();
        // Fresh state, so the first query builds a new anchor.
        isLoadMore = false;
        anchor = null;
        getLocalHistory();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        teamId = intent.getStringExtra(EXTRA_TEAMID);
        memberAccount = intent.getStringExtra(EXTRA_MEMBER_ACCOUNT);
    }

    private void initView() {
        titleBar = (NimTitleBar) findViewById(R.id.title_bar);
        mRecyclerView = (LRecyclerView) findViewById(R.id.recycler_view);
        emptyView = (NimEmptyView) findViewById(R.id.empty_view);

        titleBar.setOnLeftClickListener(new NimTitleBar.OnLeftClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }
        });

        mAdapter = new MemberHistoryAdapter(mContext);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.addItemDecoration(new DividerDecoration.Builder(mContext)
                .setHeight(1f)
                .setColor(getResources().getColor(R.color.color_E5E5E5))
                .build());
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mRecyclerView.setLoadMoreEnabled(true);

        // The parent only supplies layout params; attachToRoot is false because the adapter adds
        // the footer itself.
        footerView = LayoutInflater.from(mContext).inflate(R.layout.default_loading, (ViewGroup) findViewById(android.R.id.content), false);
        mLRecyclerViewAdapter.addFooterView(footerView);

        mRecyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Load-more may have been turned off when history ran out, so a refresh turns it
                // back on before restarting from an empty list.
                mRecyclerView.setLoadMoreEnabled(true);
                loadCount = 0;
                isLoadMore = false;
                anchor = null;
                items.clear();
                getLocalHistory();
            }
        });

        mRecyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Items and anchor are kept, so the next page continues from where the last one
                // stopped.
                loadCount = 0;
                isLoadMore = true;
                getLocalHistory();
            }
        });

        mAdapter.setOnItemClickListener(new MemberHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position is used as an index into items, the same list handed to the
                // adapter.
                DisplayMessageActivity.start(mContext, items.get(position));
            }
        });

    }

    private void getLocalHistory() {
        if (anchor == null) {
            // An empty team message with time 0 is the starting anchor for a fresh listing.
            anchor = MessageBuilder.createEmptyMessage(teamId, SessionTypeEnum.Team, 0);
        }
        NIMClient.getService(MsgService.class).queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, loadMsgCount, false).setCallback(callback);
    }

    private RequestCallback<List<IMMessage>> callback = new RequestCallbackWrapper<List<IMMessage>>() {
        @Override
        public void onResult(int code, List<IMMessage> messages, Throwable exception) {
            if (messages != null) {
                if (messages.size() > 0) {
                    // By default the next query resumes after the whole batch.
                    anchor = messages.get(messages.size() - 1);
                }
                for (IMMessage message : messages) {
                    if (memberAccount.equals(message.getFromAccount())) {
                        items.add(message);
                        loadCount++;
                        if (loadCount == pageSize) {
                            // When the page fills mid-batch, the anchor moves back to the 20th
                            // match so later messages in the batch are not skipped. If the 20th
                            // match sits at index 30 of 50, the next load-more starts after index
                            // 30.
                            anchor = message;
                            break;
                        }
                    }
                }
                // Example: a batch of 50 with 5 matches leaves loadCount at 5, so a new query
                // runs. A following batch of 12 with 3 matches brings it to 8. That batch is
                // short, so history is exhausted, load-more is turned off and the 8 rows are
                // shown.
                if (loadCount < pageSize) {
                    // page not filled yet: keep querying older messages while full batches come back
                    if (messages.size() == loadMsgCount) {
                        getLocalHistory();
                        return;
                    }
                    mRecyclerView.setLoadMoreEnabled(false);
                }
                mAdapter.setData(items);
                mRecyclerView.refreshComplete(loadCount);
                mLRecyclerViewAdapter.notifyDataSetChanged();
                footerView.setVisibility(View.GONE);
            } else {
                // With no result list, the adapter is refreshed unless this was a load-more that
                // found nothing new.
                if ((loadCount != 0) || (!isLoadMore)) {
                    mAdapter.setData(items);
                    mLRecyclerViewAdapter.notifyDataSetChanged();
                }
                mRecyclerView.refreshComplete(loadCount);
                footerView.setVisibility(View.GONE);
            }
            // The empty view depends on everything loaded so far, not just this page.
            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailed(int code) {
            super.onFailed(code);
            // A failed query still ends the refresh or load-more indicator and hides the loading
            // footer.
            mRecyclerView.refreshComplete(pageSize);
            footerView.setVisibility(View.GONE);
        }
    };


}
