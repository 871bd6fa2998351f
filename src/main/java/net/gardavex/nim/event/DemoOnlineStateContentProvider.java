package net.gardavex.nim.event;

import com.netease.nim.uikit.api.model.OnlineStateContentProvider;

/**
 * The online line under a one-to-one chat title. The app subscribes to no presence events, so it
 * knows no other user's state and shows no line.
 */
public class DemoOnlineStateContentProvider implements OnlineStateContentProvider {
    @Override
    public String getDetailDisplay(String account) {
        return null;
    }
}
