/*
 * Changes each setting through the screens, then checks both the server's copy and what the
 * settings screen shows afterwards. Language, currency and theme choices restart the app at
 * MainActivity. For those, settingsAfterRestart waits for the start, takes the new main screen and
 * walks back to the settings. The account is shared across tests, so restore puts language and
 * currency back on the server after each one. The theme test resets the night mode and finishes
 * all activities itself, in a finally block.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.AppTestKit.app;
import static com.elmevex.royalq.AppTestKit.nextOfApp;
import static com.elmevex.royalq.AppTestKit.waitFor;
import static com.elmevex.royalq.member.AccountKit.click;
import static com.elmevex.royalq.member.AccountKit.dialog;
import static com.elmevex.royalq.member.AccountKit.me;
import static com.elmevex.royalq.member.AccountKit.tap;
import static com.elmevex.royalq.member.AccountKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.MainActivity;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.google.gson.JsonObject;

import io.dcloud.component.common.utils.UserBean;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Jobs: the settings screen's language, theme, currency and notice settings, each saved and shown again; about us. */
@RunWith(AppTestRunner.class)
public class SettingActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The stand-in's account is shared by every test: its settings go back as they were. */
    @After
    public void restore() {
        // Only lang and currency are put back. The price-alert test switches alerts on again
        // itself, and the theme test resets night mode in its finally block.
        JsonObject settings = new JsonObject();
        settings.addProperty("lang", "en-US");
        settings.addProperty("currency", "USD");
        // blockingFirst waits for the save, so the next test starts from en-US and USD.
        MemberHttpManager.INSTANCE.getApiService().usersSetting(settings).blockingFirst();
    }

    private static UserBean stored() {
        // Returns the user's record as the server holds it, so a choice is proven saved and not
        // merely shown.
        return MemberHttpManager.INSTANCE.getApiService().userInfo().blockingFirst().getData();
    }

    /** After a choice the app starts again at its main screen; the user goes back to the settings. */
    private static SettingActivity settingsAfterRestart() {
        // peekNextStartedActivity leaves the started intent queued, so nextOfApp can still take
        // it.
        waitFor("the app to start again", () -> shadowOf(app()).peekNextStartedActivity() != null);
        MainActivity main = nextOfApp();
        click(main, R.id.ll_mine);
        return tap(main, R.id.rl_setting);
    }

    @Test
    public void languageIsSavedAndShownAgain() throws Exception {
        SettingActivity setting = tap(me(), R.id.rl_setting);
        LanguageActivity language = tap(setting, R.id.ll_language);
        // Adapter position 3 is taken to be fr-FR. The assertions after the restart rely on the
        // list keeping that order.
        click(((RecyclerView) language.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(3).itemView); // fr-FR

        SettingActivity shown = settingsAfterRestart();
        assertEquals("fr-FR", stored().getProps().getLang());
        LanguageActivity again = tap(shown, R.id.ll_language);
        View french = ((RecyclerView) again.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(3).itemView;
        // After the restart the same row must carry the check mark. Its label must also match the
        // language shown on the settings row.
        assertEquals(View.VISIBLE, french.findViewById(R.id.iv_check).getVisibility());
        assertEquals(text(french, R.id.tv_name), text(shown, R.id.tv_lang));
    }

    @Test
    public void currencyIsSavedAndShownAgain() throws Exception {
        SettingActivity setting = tap(me(), R.id.rl_setting);
        // Waits until the settings row shows USD, the value restore leaves, before opening the
        // currency dialog.
        waitFor("the currencies", () -> "USD".equals(text(setting, R.id.tv_currency)));
        click(setting, R.id.ll_currency);
        // Position 1 of the dialog's list is taken to be IDR.
        click(((RecyclerView) dialog().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView); // IDR

        SettingActivity shown = settingsAfterRestart();
        assertEquals("IDR", stored().getProps().getCurrency());
        assertEquals("IDR", text(shown, R.id.tv_currency));
    }

    /** Turning price alerts off asks first; turning them on again does not. */
    @Test
    public void priceAlertSwitchIsSavedAndShownAgain() throws Exception {
        SettingActivity setting = tap(me(), R.id.rl_setting);
        NoticeSetActivity notice = tap(setting, R.id.ll_notice_set);
        // A selected switch means alerts on, so waiting for selection also waits for the screen's
        // settings to load.
        View on = notice.findViewById(R.id.iv_price_notice);
        waitFor("the notice settings", on::isSelected);
        click(on);
        // Turning alerts off goes through a confirm dialog. Afterwards the server's notifyClose
        // flag must be true.
        click(dialog().findViewById(R.id.tv_confirm));
        waitFor("alerts off", () -> !on.isSelected());
        assertTrue(HttpManager.INSTANCE.getApiService().getPriceNoticeConfig().blockingFirst().getData().getNotifyClose());

        NoticeSetActivity again = tap(setting, R.id.ll_notice_set);
        View off = again.findViewById(R.id.iv_price_notice);
        // Lets the reopened screen's request come back before its state is read. AppTestKit.pass
        // moves app time on, a real second is slept, and a short pass follows.
        AppTestKit.pass(1000);
        Thread.sleep(1000);
        AppTestKit.pass(100);
        assertFalse(off.isSelected());
        // Turning alerts on again needs no confirmation, so no dialog is answered here.
        click(off);
        waitFor("alerts on", off::isSelected);
        assertFalse(HttpManager.INSTANCE.getApiService().getPriceNoticeConfig().blockingFirst().getData().getNotifyClose());
    }

    /** Night mode chosen: the app starts again under it, and the settings and theme screens show the choice. */
    @Test
    public void themeIsAppliedSavedAndShownAgain() throws Exception {
        // the screens earlier test classes left open are not this app's run: AppCompat would recreate them too
        java.lang.reflect.Field open = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        open.setAccessible(true);
        ((java.util.Collection<?>) open.get(null)).clear();
        try {
            SettingActivity setting = tap(me(), R.id.rl_setting);
            // Before any choice, the settings row shows follow-system and the theme screen checks
            // its row, iv_check3.
            assertEquals(setting.getString(R.string.follow_system), text(setting, R.id.tv_theme));
            ThemeActivity theme = tap(setting, R.id.ll_theme);
            assertEquals(View.VISIBLE, theme.findViewById(R.id.iv_check3).getVisibility());
            click(theme, R.id.ll_theme_night);
            // Picking night closes the theme screen at once, before the restart.
            assertTrue(theme.isFinishing());

            SettingActivity shown = settingsAfterRestart();
            // The restarted settings screen's resources must be in night mode, read from the night
            // bits of uiMode.
            assertEquals(android.content.res.Configuration.UI_MODE_NIGHT_YES,
                    shown.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK);
            assertEquals(shown.getString(R.string.theme_night_mode), text(shown, R.id.tv_theme));
            ThemeActivity again = tap(shown, R.id.ll_theme);
            // After the choice, the night row's check (iv_check1) shows and follow-system's check
            // is hidden.
            assertEquals(View.VISIBLE, again.findViewById(R.id.iv_check1).getVisibility());
            assertEquals(View.INVISIBLE, again.findViewById(R.id.iv_check3).getVisibility());
        } finally {
            // Put back even when an assertion fails, because the default night mode is static for
            // the whole process.
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            io.dcloud.component.common.ActivityCollector.INSTANCE.finishAll(null);
        }
    }

    /** About us opens the maker's community pages in the browser. */
    @Test
    public void aboutUsOpensTheCommunityPages() throws Exception {
        SettingActivity setting = tap(me(), R.id.rl_setting);
        AboutUsActivity about = tap(setting, R.id.ll_about_us);
        click(about, R.id.ll_telegram);
        // Each getNextStartedActivity call takes one queued intent, so the second link's check
        // sees only the second click's ACTION_VIEW with its URL constant.
        android.content.Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, page.getAction());
        assertEquals(AboutUsActivity.URL_TELEGRAM, page.getDataString());
        click(about, R.id.ll_twitter);
        assertEquals(AboutUsActivity.URL_TWITTER, shadowOf(about).getNextStartedActivity().getDataString());
    }
}
