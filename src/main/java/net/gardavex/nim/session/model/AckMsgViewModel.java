/*
 * Holds the read-receipt LiveData for one message, so it outlives configuration changes.
 */
package net.gardavex.nim.session.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.TeamMsgAckInfo;

public class AckMsgViewModel extends ViewModel {

	private LiveData<TeamMsgAckInfo> teamMsgAckInfo;

	private AckModelRepository ackModelRepository;


	/**
	 * Only the first call starts a fetch, and later calls keep the first result even if they pass
	 * a different message.
	 */
	public void init(IMMessage message) {
		if (teamMsgAckInfo != null) {
			return;
		}
		ackModelRepository = new AckModelRepository();
		teamMsgAckInfo = ackModelRepository.getMsgAckInfo(message);
	}

	/**
	 * Returns null until init has been called.
	 */
	public LiveData<TeamMsgAckInfo> getTeamMsgAckInfo() {
		return teamMsgAckInfo;
	}
}
