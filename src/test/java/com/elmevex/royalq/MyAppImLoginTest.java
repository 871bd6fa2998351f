package com.elmevex.royalq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;

import net.gardavex.nim.DemoCache;
import net.gardavex.nim.config.preference.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job: at start the app logs in to IM with the account and token stored at the last login. */
@RunWith(AppTestRunner.class)
public class MyAppImLoginTest {
    @Test
    public void startLogsInWithStoredAccountAndToken() {
        NIMClient.getService(AuthService.class).logout();
        Preferences.saveUserAccount("Ann1");
        Preferences.saveUserToken("token1");
        assertNull(NIMClient.getCurrentAccount());

        RuntimeEnvironment.getApplication().onCreate(); // the next start of the app

        assertEquals(StatusCode.LOGINED, NIMClient.getStatus());
        assertEquals("Ann1", NIMClient.getCurrentAccount());
        assertEquals("ann1", DemoCache.getAccount());
    }
}
