/*
 * Signs in, opens the API-binding list from the mine tab, and binds a key on each of the five
 * exchanges it lists, each from its own screen with a mailed code. It first checks that a Kraken
 * secret with characters outside base64 is refused with a toast and that the screen stays open.
 * open finds an exchange's row by its shown name, and bind fills and submits that row's form. The
 * test ends by comparing the keys the server holds, by exchange, with the ones just bound.
 */
package com.elmevex.royalq.exchange;

import static com.elmevex.royalq.coin.CoinKit.tap;
import static com.elmevex.royalq.coin.CoinKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.coin.CoinKit;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.member.ApiBindActivity;
import io.dcloud.component.common.utils.APIBean;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Job: binding an API key on each of the five exchanges, from the mine tab's API entry, each confirmed by a mailed code. */
@RunWith(AppTestRunner.class)
public class ApiKeyBindTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    private static Activity open(ApiBindActivity bind, String name) {
        RecyclerView list = bind.findViewById(R.id.recycler_view);
        // Only two positions are tried, the first and the last. With 5 rows that means 0 and then
        // 4, and each time only the children laid out after that scroll are searched.
        for (int top : new int[] {0, list.getAdapter().getItemCount() - 1}) {
            list.scrollToPosition(top); // the user scrolls to the first ones, then to the last
            // Lets the list lay out after the scroll before its children are read.
            AppTestKit.pass(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_exchange_name)).getText().toString())) {
                    tap(list.getChildAt(i));
                    // Returns the screen the row tap started.
                    return AppTestKit.next(bind);
                }
            }
        }
        throw new AssertionError("no row for " + name + " in " + AppTestKit.visibleTexts(list));
    }

    /** Fills the screen's form with a freshly mailed code and confirms; returns the screen. */
    private static Activity bind(Activity screen, String key, String secret) throws Exception {
        // The code is requested first and then typed after the other fields.
        String code = CoinKit.mailedCode(() -> tap(screen.findViewById(R.id.tv_send_code)));
        type(screen, R.id.edt_api_key, key);
        type(screen, R.id.edt_secret_key, secret);
        // The passphrase field is filled only where the screen's layout has one; findViewById
        // returns null when it does not.
        if (screen.findViewById(R.id.edt_passphrase) != null) type(screen, R.id.edt_passphrase, "pass-phrase");
        type(screen, R.id.edt_code, code);
        ((CheckBox) screen.findViewById(R.id.cb_protocol)).setChecked(true);
        tap(screen.findViewById(R.id.tv_confirm));
        return screen;
    }

    @Test
    public void bindsAKeyOnEachExchange() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        ApiBindActivity bind = CoinKit.fromMine(R.id.rl_bind_api);
        RecyclerView rows = bind.findViewById(R.id.recycler_view);
        // The 5 rows come from a load, so the count is awaited before any row is searched.
        CoinKit.waitFor("the exchanges", rows, () -> rows.getAdapter().getItemCount() == 5);

        // Kraken signs with a base64 secret: another form is refused by the exchange
        Activity kraken = bind(open(bind, bind.getString(R.string.kraken)), "kraken-key-1", "not base64!");
        AppTestKit.waitFor("the refusal", () -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("API"));
        assertFalse(kraken.isFinishing());
        // The refused screen is closed so the list is again on top for the next open.
        kraken.finish();

        Map<String, String> keys = new HashMap<>();
        // Each entry holds the exchange id the server keys by, the name shown in the row, and the
        // secret typed for it. The API key typed is the id followed by "-key-2".
        String[][] exchanges = {{"binance", bind.getString(R.string.binance), "c2VjcmV0"}, {"huobi", bind.getString(R.string.huobi), "huobi-secret"},
                {"coinbasepro", bind.getString(R.string.coinbase), "Y29pbmJhc2Utc2VjcmV0"}, {"kraken", bind.getString(R.string.kraken), "a3Jha2VuLXNlY3JldA=="},
                {"indodax", bind.getString(R.string.indodax), "indodax-secret"}};
        for (String[] ex : exchanges) {
            Activity screen = bind(open(bind, ex[1]), ex[0] + "-key-2", ex[2]);
            // The screen closing is taken as the bind having been accepted.
            AppTestKit.waitFor(ex[0] + " bound", screen::isFinishing);
            keys.put(ex[0], ex[0] + "-key-2");
        }
        Map<String, String> held = new HashMap<>();
        // Builds a map from each held key's exchange to its API key. An exchange listed twice
        // would keep only its last key.
        for (APIBean k : HttpManager.INSTANCE.getApiService().getApi(null, null).blockingFirst().getData()) held.put(k.getExchange(), k.getApiKey());
        // Map equality needs exactly these five keys, so a stored "kraken-key-1" from the refused
        // bind would fail it.
        assertEquals(keys, held);
    }
}
