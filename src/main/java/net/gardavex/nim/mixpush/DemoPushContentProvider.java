package net.gardavex.nim.mixpush;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.CustomPushContentProvider;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import net.gardavex.nim.session.SessionHelper;

/** The push text of a message: its digest, as in the app's message lists. */
public class DemoPushContentProvider implements CustomPushContentProvider {
    @Override
    public String getPushContent(IMMessage message) {
        return SessionHelper.getDefaultDigest(NimUIKit.getContext(), message);
    }
}
