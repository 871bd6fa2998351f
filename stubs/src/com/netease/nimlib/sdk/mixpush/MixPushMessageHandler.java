// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.mixpush;

import android.content.Context;

import java.util.Map;

public interface MixPushMessageHandler {
    /** True when the app handled the click itself. */
    boolean onNotificationClicked(Context context, Map<String, String> payload);
}
