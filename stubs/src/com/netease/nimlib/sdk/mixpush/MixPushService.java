// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.sdk.mixpush;

import android.content.Intent;

public interface MixPushService {
    /** True for the launch intent of a tapped FCM notification. */
    boolean isFCMIntent(Intent intent);

    /** The notification data (string extras of the intent) as a JSON object. */
    String parseFCMPayload(Intent intent);
}
