/*
 * Writes user state through the UserInfo singleton, then clears its static mInstance by
 * reflection, so the next getInstance must read the state back from SPUtils storage. The tests
 * cover user, token, invite and exchange keys, and keys stored per user id. They also cover what
 * logout and delAccount clear, and the language read from the stored setting or the default
 * locale.
 */
package io.dcloud.component.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import io.dcloud.baselib.util.SPUtils;
import io.dcloud.baselib.util.Utils;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logged-in user, token and exchange keys as UserInfo stores them and reads them back. */
@RunWith(AppTestRunner.class)
public class UserInfoTest {
    /**
     * Beans are built from JSON text, so tests set id, token and key fields without relying on the
     * beans' constructors.
     */
    private final Gson gson = new Gson();

    @Before
    public void setUp() throws Exception {
        Utils.INSTANCE.init(RuntimeEnvironment.getApplication());
        restart();
    }

    /** Drops the singleton, as a new start of the app does. */
    private static UserInfo restart() throws Exception {
        // Looked up by the private field's name, so renaming mInstance makes this throw
        // NoSuchFieldException. The null receiver works because the field is static.
        Field field = UserInfo.class.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
        return UserInfo.Companion.getInstance();
    }

    private UserBean user(String id, String token) {
        // The id and token are joined into JSON without escaping, so they must not contain quotes.
        return gson.fromJson("{\"id\":\"" + id + "\",\"token\":\"" + token + "\",\"props\":{}}", UserBean.class);
    }

    private APIBean key(String exchange, String apiKey) {
        // A null apiKey is written as JSON null rather than the text "null", so a bean with no key
        // can be built.
        return gson.fromJson("{\"id\":\"1\",\"exchange\":\"" + exchange + "\",\"apiKey\":"
                + (apiKey == null ? "null" : "\"" + apiKey + "\"") + "}", APIBean.class);
    }

    @Test
    public void userTokenAndKeysComeBackOnTheNextStart() throws Exception {
        UserInfo info = UserInfo.Companion.getInstance();
        info.setUserInfo(user("u1", "t1"));
        info.setInvite("INV1");
        info.setExchangeApi(UserInfo.BINANCE, key("binance", "k-bin"));

        UserInfo next = restart();
        assertEquals("u1", next.getUserBean().getId());
        assertEquals("t1", next.getToken());
        assertEquals("INV1", next.getInviteCode());
        // The key stored under UserInfo.BINANCE comes back from getBianApi, while the getter for
        // an exchange never set stays null.
        assertEquals("k-bin", next.getBianApi().getApiKey());
        assertNull(next.getHuobiApi());
        assertTrue(next.isExchangeConnect());
    }

    @Test
    public void keysAreKeptPerUserAndAKeylessBeanIsDropped() throws Exception {
        UserInfo info = UserInfo.Companion.getInstance();
        info.setUserInfo(user("u2", "t2"));
        // Three beans: one with a key for a known exchange is kept, the "unknown" exchange is
        // ignored, and the keyless one is dropped.
        info.refreshExchangeApi(java.util.Arrays.asList(key("kraken", "k-kr"), key("unknown", "x"), key("huobi", null)));

        UserInfo next = restart();
        assertEquals("k-kr", next.getKrakenApi().getApiKey());
        assertNull(next.getHuobiApi());
        // The store is named by user id, so keys are per user. The "missing" default shows the
        // keyless exchange's entry exists but holds an empty string.
        assertEquals("", SPUtils.Companion.getInstance("u2").getString("sp_api_huobi", "missing"));

        next.setUserInfo(user("u3", "t3"));
        UserInfo other = restart();
        // After switching to u3, nothing was stored under that id, so no key is found and the
        // exchange does not count as connected.
        assertNull(other.getKrakenApi());
        assertFalse(other.isExchangeConnect());
    }

    @Test
    public void logoutClearsTheTokenAndPinButKeepsTheAccount() throws Exception {
        UserInfo info = UserInfo.Companion.getInstance();
        info.setLoginAccount("me@example.org");
        info.setUserInfo(user("u4", "t4"));
        SPUtils.Companion.getInstance(null).put("sp_pin_passcode", "1234");
        info.logout();

        UserInfo next = restart();
        // Logout empties the token and the PIN, both kept in the store named null, but leaves the
        // login account. delAccount then clears the account to "".
        assertTrue(next.isEmptyToken());
        assertEquals("", SPUtils.Companion.getInstance(null).getString("sp_pin_passcode", null));
        assertEquals("me@example.org", next.getAccount());

        next.delAccount();
        assertEquals("", restart().getAccount());
    }

    @Test
    public void languageFollowsTheSettingAndRewritesTraditionalChinese() throws Exception {
        SPUtils sp = SPUtils.Companion.getInstance(null);
        sp.put("sp_app_language", "zh-TW");
        UserInfo info = UserInfo.Companion.getInstance();
        // A stored "zh-TW" is rewritten to "zh-HK", both in the returned value and in storage.
        assertEquals("zh-HK", info.getUserLanguage());
        assertEquals("zh-HK", sp.getString("sp_app_language", null));
        assertTrue(info.isChLanguage());

        // "defaults" makes the language follow the default locale: SIMPLIFIED_CHINESE gives
        // "zh-CN" and pt_BR gives "pt-BR". The default locale is JVM-wide, so the test leaves it
        // at US.
        sp.put("sp_app_language", "defaults");
        java.util.Locale.setDefault(java.util.Locale.SIMPLIFIED_CHINESE);
        assertEquals("zh-CN", info.getUserLanguage());
        java.util.Locale.setDefault(new java.util.Locale("pt", "BR"));
        assertEquals("pt-BR", info.getUserLanguage());
        java.util.Locale.setDefault(java.util.Locale.US);
        assertTrue(info.isEnLanguage());
    }
}
