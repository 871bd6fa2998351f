/*
 * Shows the user's recent conversations in a list and hands the tapped one back to the calling
 * screen as an activity result. onCreate builds the list, its adapter and the title bar's back
 * action, then calls requestContact, which fills the shared items list asynchronously and pushes
 * it into the adapter. The click handler reads items at the tapped position, so items and the
 * adapter's rows must stay in the same order.
 */
package com.netease.nim.uikit.business.contact.selector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.contact.selector.adapter.RecentContactSelectAdapter;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.widget.NimTitleBar;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import io.dcloud.component.common.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class RecentContactSelectActivity extends UI {
    public static final String RESULT_TYPE = "RESULT_TYPE";
    private RecentContactSelectAdapter adapter;
    /**
     * Shared by the load callback and the click handler; a row's position indexes straight into
     * this list.
     */
    private List<RecentContact> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nim_recent_contacts_select);
        // Created before the list is wired and the query starts, so neither the callback nor a
        // click can see null.
        this.items = new ArrayList<>();
        ((NimTitleBar) findViewById(R.id.title_bar)).setOnLeftClickListener(new NimTitleBar.OnLeftClickListener() {
            @Override
            public void onLeftClick() {
                RecentContactSelectActivity.this.finish();
            }
        });
        ListView listView = (ListView) findViewById(R.id.contact_list_view);
        RecentContactSelectAdapter recentContactSelectAdapter = new RecentContactSelectAdapter(this);
        this.adapter = recentContactSelectAdapter;
        listView.setAdapter(recentContactSelectAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Exactly one contact id is returned, wrapped in a list under "RESULT_DATA".
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(RecentContactSelectActivity.this.items.get(position).getContactId());
                Intent intent = new Intent();
                intent.putStringArrayListExtra("RESULT_DATA", arrayList);
                // Sends the session type of the same tapped contact under the RESULT_TYPE key.
                intent.putExtra("RESULT_TYPE", RecentContactSelectActivity.this.items.get(position).getSessionType());
                // -1 is Activity.RESULT_OK.
                RecentContactSelectActivity.this.setResult(-1, intent);
                RecentContactSelectActivity.this.finish();
            }
        });
        requestContact();
    }

    // Loads recent contacts, leaving out the "like", "comment" and system IM accounts
    private void requestContact() {
        NIMClient.getService(MsgService.class).queryRecentContacts().setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
            @Override
            public void onResult(int code, List<RecentContact> list, Throwable exception) {
                // On any code other than 200, or a null list, items and the adapter stay as they
                // were, which is empty on the first load.
                if (code == 200 && list != null) {
                    // Clearing first keeps a repeated load from duplicating rows.
                    RecentContactSelectActivity.this.items.clear();
                    String imAccount = UserInfo.Companion.getInstance().getImAccount("like");
                    String imAccount2 = UserInfo.Companion.getInstance().getImAccount("comment");
                    for (RecentContact recentContact : list) {
                        // equalsIgnoreCase returns false for a null argument, so a missing "like"
                        // or "comment" account excludes nothing.
                        if (!recentContact.getContactId().equalsIgnoreCase(imAccount) && !recentContact.getContactId().equalsIgnoreCase(imAccount2) && !UserInfo.Companion.getInstance().isSystemImAccount(recentContact.getContactId())) {
                            RecentContactSelectActivity.this.items.add(recentContact);
                        }
                    }
                    // The adapter receives the same list object the click handler indexes.
                    RecentContactSelectActivity.this.adapter.setData(RecentContactSelectActivity.this.items);
                }
            }
        });
    }
}
