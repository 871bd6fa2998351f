/*
 * Binds a Binance key from the member area. The test opens the API list through the mine tab,
 * waits for five exchanges, picks Binance, types both keys, ticks the agreement and captures the
 * mailed code. A wrong code is tried first: it must be refused with nothing stored. The real code
 * then finishes the screen, and exactly one Binance key is stored with the typed API key.
 */
package com.elmevex.royalq.member;

import static com.elmevex.royalq.member.MemberKit.tap;
import static com.elmevex.royalq.member.MemberKit.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.exchange.binance.BinanceApiActivity;

import java.util.List;

import io.dcloud.component.common.utils.APIBean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: binding an exchange's API key from the member area, confirmed with a mailed code. */
@RunWith(AppTestRunner.class)
public class ApiBindTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void binanceKeyIsBoundWithTheMailedCode() throws Exception {
        String email = MemberKit.newMember("apikey");
        ApiBindActivity bind = MemberKit.fromMine(R.id.rl_bind_api);
        RecyclerView exchanges = bind.findViewById(R.id.recycler_view);
        // The list loads asynchronously; five entries mark it as ready.
        AppTestKit.waitFor("the exchanges", () -> exchanges.getAdapter().getItemCount() == 5);
        MemberKit.tapText(bind, bind.getString(R.string.binance));
        BinanceApiActivity binance = AppTestKit.next(bind);

        type(binance, R.id.edt_api_key, "k7Hq2pXw9Lm4");
        type(binance, R.id.edt_secret_key, "s3cRt8Vn1Zb6");
        ((CheckBox) binance.findViewById(R.id.cb_protocol)).setChecked(true);
        // mailedCode runs the tap and returns the code sent to the address.
        String code = AppTestKit.mailedCode(email, () -> tap(binance, R.id.tv_send_code));
        // Picks a code that surely differs from the real one: 000001 if the real code is 000000,
        // otherwise 000000.
        type(binance, R.id.edt_code, code.equals("000000") ? "000001" : "000000");
        tap(binance, R.id.tv_confirm);
        AppTestKit.waitFor("the refusal", () -> "Verification code error".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(binance.isFinishing());
        // After the refusal the server still holds no API keys.
        assertTrue(HttpManager.INSTANCE.getApiService().getApi(null, null).blockingFirst().getData().isEmpty());

        type(binance, R.id.edt_code, code);
        tap(binance, R.id.tv_confirm);
        AppTestKit.waitFor("the binding", binance::isFinishing);
        List<APIBean> keys = HttpManager.INSTANCE.getApiService().getApi(null, null).blockingFirst().getData();
        assertEquals(1, keys.size());
        // The exchange is stored in lower case, not as the label shown in the list.
        assertEquals("binance", keys.get(0).getExchange());
        assertEquals("k7Hq2pXw9Lm4", keys.get(0).getApiKey());
    }
}
