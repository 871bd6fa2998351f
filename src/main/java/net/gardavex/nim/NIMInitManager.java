package net.gardavex.nim;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

import net.gardavex.nim.config.preference.UserPreferences;

/** App-wide IM observers, registered once the SDK is initialized in the main process. */
public class NIMInitManager {
    private static final NIMInitManager instance = new NIMInitManager();

    public static NIMInitManager getInstance() {
        return instance;
    }

    /**
     * Each login applies the user's notification settings, as the app's own login paths do
     * after a manual login; init applies them at once for the auto-login at start.
     */
    private final Observer<StatusCode> onlineStatus = status -> {
        if (status != StatusCode.LOGINED) {
            return;
        }
        NIMClient.toggleNotification(UserPreferences.getNotificationToggle());
        StatusBarNotificationConfig config = UserPreferences.getStatusConfig();
        NIMClient.updateStatusBarNotificationConfig(config != null ? config : DemoCache.getNotificationConfig());
    };

    public void init(boolean register) {
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatus, register);
        if (register) {
            onlineStatus.onEvent(NIMClient.getStatus());
        }
    }
}
