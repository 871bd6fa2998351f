/*
 * Fetches the read-receipt detail of a team message from the NIM SDK team service and returns it
 * as LiveData that is filled in when the asynchronous request succeeds.
 */
package net.gardavex.nim.session.model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.netease.nimlib.sdk.NIMSDK;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.TeamMsgAckInfo;

public class AckModelRepository {

	public LiveData<TeamMsgAckInfo> getMsgAckInfo(IMMessage imMessage) {
		// Each call creates its own LiveData. It gets a value only in onSuccess, so after a
		// failure or an exception it stays without a value.
		MutableLiveData<TeamMsgAckInfo> teamMsgAckInfoLiveData = new MutableLiveData<>();

		NIMSDK.getTeamService().fetchTeamMessageReceiptDetail(imMessage).setCallback(new RequestCallback<TeamMsgAckInfo>() {
			@Override
			public void onSuccess(TeamMsgAckInfo param) {
				teamMsgAckInfoLiveData.setValue(param);
			}

			@Override
			public void onFailed(int code) {

			}

			@Override
			public void onException(Throwable exception) {

			}
		});

		return teamMsgAckInfoLiveData;
	}
}
