/*
 * Shows a list of chat messages as rows, each with the sender's avatar, display name, formatted
 * send time and a one-line summary of the content. setData replaces the list and redraws every
 * row. Each row is inflated from one layout, and its child views are found once in ViewHolder.
 * onBindViewHolder fills a row for its position, and descOfMsg picks the summary text from the
 * message type. A click listener set with setOnItemClickListener is attached to a row only when
 * that row is bound.
 */
package net.gardavex.nim.session.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.R;
import com.netease.nim.uikit.business.extension.CustomAttachment;
import com.netease.nim.uikit.business.team.helper.TeamHelper;
import com.netease.nim.uikit.common.ui.imageview.HeadImageView;
import com.netease.nim.uikit.common.util.sys.TimeUtil;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.List;

import net.gardavex.nim.session.SessionHelper;

public class MemberHistoryAdapter extends RecyclerView.Adapter<MemberHistoryAdapter.ViewHolder> {

	/**
	 * Null until setData is called; getItemCount treats null as an empty list.
	 */
	private List<IMMessage> messageList;
	private LayoutInflater mInflater;
	private OnItemClickListener mOnItemClickListener;
	private Context mContext;

	public MemberHistoryAdapter(Context context) {
		mContext = context;
		this.mInflater = LayoutInflater.from(context);
	}

	/**
	 * The adapter keeps the list it is given rather than a copy of it, and notifyDataSetChanged
	 * rebinds every row.
	 */
	public void setData(List<IMMessage> messageList) {
		this.messageList = messageList;
		this.notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(mInflater.inflate(R.layout.item_group_member_history, parent, false));
	}


	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		IMMessage msg = messageList.get(position);
		holder.mHivHead.loadBuddyAvatar(msg);

		// The session id is used as the team id, so the name is looked up among that team's
		// members for the sender account.
		String showName = TeamHelper.getDisplayNameWithoutMe(msg.getSessionId(), msg.getFromAccount());
		holder.mTvName.setText(showName);
		String time = TimeUtil.getTimeShowString(holder.mTvDateTime.getContext(), msg.getTime(), true);
		holder.mTvDateTime.setText(time);
		holder.mTvContent.setText(descOfMsg(msg));

		// The handler is attached only if a listener was set when the row was bound, and it
		// reports the position passed in at that bind.
		if (mOnItemClickListener != null) {
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mOnItemClickListener.onItemClick(position);
				}
			});
		}
	}

	/**
	 * Text messages return their raw content, and audio, video, location, image and tip messages
	 * return a localized label in brackets. Other types that carry an attachment are summarised by
	 * SessionHelper. Anything that matches none of these gets the bracketed not-supported label.
	 */
	private String descOfMsg(IMMessage msg) {
		if (msg.getMsgType() == MsgTypeEnum.text) {
			return msg.getContent();
		} else if (msg.getMsgType() == MsgTypeEnum.audio) {
			return "[" + mContext.getResources().getString(R.string.msg_type_audio) + "]";
		} else if (msg.getMsgType() == MsgTypeEnum.video) {
			return "[" + mContext.getResources().getString(R.string.video) + "]";
		} else if (msg.getMsgType() == MsgTypeEnum.location) {
			return "[" + mContext.getResources().getString(R.string.location_messge) + "]";
		} else if (msg.getMsgType() == MsgTypeEnum.image) {
			return "[" + mContext.getResources().getString(R.string.image) + "]";
		} else if (msg.getMsgType() == MsgTypeEnum.tip) {
			return "[" + mContext.getResources().getString(R.string.notice) + "]";
		}

		if (msg.getAttachment() != null) {
			// 获取传过来的消息解析
			String content = SessionHelper.getDefaultDigest(mContext, msg);
			if (msg.getMsgType() == MsgTypeEnum.custom) {
				// Custom messages are expected to carry a CustomAttachment, and any other
				// attachment class throws ClassCastException here.
				CustomAttachment attachment = (CustomAttachment) msg.getAttachment();
				if (attachment != null) {
					switch (attachment.getType()) {
						// For example, a custom attachment of type 9 yields "[" plus the team
						// announcement string plus "]", while any other custom type keeps the
						// SessionHelper digest.
						case 9://群公告
							content = "[" + mContext.getResources().getString(R.string.team_annourcement) + "]";

							break;
					}
					return content;
				}
			}
		}

		return "[" + mContext.getResources().getString(R.string.news_not_support) + "]";
	}

	@Override
	public int getItemCount() {
		// Returning 0 when no list is set lets the RecyclerView use the adapter before setData is
		// called.
		return messageList == null ? 0 : messageList.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		HeadImageView mHivHead;
		TextView mTvName;
		TextView mTvDateTime;
		TextView mTvContent;

		ViewHolder(View view) {
			super(view);
			mHivHead = (HeadImageView) view.findViewById(R.id.hiv_head);
			mTvName = (TextView) view.findViewById(R.id.tv_name);
			mTvDateTime = (TextView) view.findViewById(R.id.tv_date_time);
			mTvContent = (TextView) view.findViewById(R.id.tv_content);

		}
	}


	/**
	 * Receives the row position that was captured when the row was bound.
	 */
	public interface OnItemClickListener {
		void onItemClick(int position);
	}
}
