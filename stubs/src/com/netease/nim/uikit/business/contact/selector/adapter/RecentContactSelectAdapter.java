// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.contact.selector.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.business.uinfo.UserInfoHelper;
import com.netease.nim.uikit.common.ui.imageview.HeadImageView;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.List;

/** Rows of recent contacts: avatar and title. */
public class RecentContactSelectAdapter extends BaseAdapter {
    private final Context context;
    private List<RecentContact> data;

    public RecentContactSelectAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<RecentContact> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(32, 16, 32, 16);
            int size = (int) (40 * context.getResources().getDisplayMetrics().density);
            row.addView(new HeadImageView(context), new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setPadding(32, 0, 0, 0);
            row.addView(name);
        }
        RecentContact r = data.get(position);
        HeadImageView head = (HeadImageView) row.getChildAt(0);
        if (r.getSessionType() == SessionTypeEnum.Team) {
            head.loadTeamIconByTeam(NimUIKit.getTeamProvider().getTeamById(r.getContactId()));
        } else {
            head.loadBuddyAvatar(r.getContactId());
        }
        ((TextView) row.getChildAt(1)).setText(UserInfoHelper.getUserTitleName(r.getContactId(), r.getSessionType()));
        return row;
    }
}
