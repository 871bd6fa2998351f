/*
 * Gives the account a history through the API: two USDT deposits on different chains, then an 11
 * USDT withdrawal to a fixed TRON address, which needs a fund password and a mailed code. It then
 * opens the assets detail screen and finds the deposit rows by amount, checks their chain labels,
 * and checks that tapping a row expands it. Last, the withdrawal tab's top row must show the
 * review status, the address, the fee and the amount that arrives.
 */
package com.elmevex.royalq.coin;

import static com.elmevex.royalq.coin.CoinKit.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.api.HttpManager;
import com.elmevex.royalq.member.AssetsActivity;
import com.elmevex.royalq.member.AssetsDetailActivity;
import com.elmevex.royalq.login.api.MemberHttpManager;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

/** Job: the deposit and withdrawal records of the assets screen, each opening to its details. */
@RunWith(AppTestRunner.class)
public class RecordsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    /** The first record row of the tab whose amount is as given (any, when null), newest first. */
    private static View row(AssetsDetailActivity detail, String tag, String amount) {
        RecyclerView list = detail.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(R.id.recycler_view);
        View[] found = {null};
        CoinKit.waitFor("the " + tag + " row of " + amount, list, () -> {
            for (int i = 0; i < list.getChildCount() && found[0] == null; i++) {
                TextView shown = list.getChildAt(i).findViewById(R.id.tv_amount);
                if (shown != null && (amount == null || shown.getText().toString().equals(amount))) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsDepositsAndWithdrawalsWithTheirDetails() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        AppTestKit.deposit(AppTestKit.ACCOUNT, "USDT", "tron", "30");
        AppTestKit.deposit(AppTestKit.ACCOUNT, "USDT", "eth", "12.5");
        // A withdrawal needs the fund password, so it is set before the request.
        CoinKit.setFundPassword("fund-1234");
        JsonObject send = new JsonObject();
        send.addProperty("type", 1);
        send.addProperty("account", AppTestKit.ACCOUNT);
        JsonObject withdraw = new JsonObject();
        withdraw.addProperty("asset", "USDT");
        withdraw.addProperty("chain", "tron");
        withdraw.addProperty("amount", "11");
        withdraw.addProperty("to", CoinKit.TRON_ADDRESS);
        withdraw.addProperty("fundCode", "fund-1234");
        // The code comes from sending the verification mail and reading it back, and goes in the
        // same request as the fund password.
        withdraw.addProperty("emailCode", CoinKit.mailedCode(() -> MemberHttpManager.INSTANCE.getApiService().sendVerifyCode(send).blockingFirst()));
        HttpManager.INSTANCE.getApiService().withdraw(withdraw).blockingFirst();

        AssetsActivity assets = CoinKit.assets();
        tap(assets, R.id.iv_assets_detail);
        AssetsDetailActivity detail = AppTestKit.next(assets);
        // Rows match on the amount as shown with its asset: 30 appears with no decimals and 12.5
        // as given.
        View eth = row(detail, "DepositDetailFragment", "12.5 USDT"), tron = row(detail, "DepositDetailFragment", "30 USDT");
        // Each deposit's label follows its chain: eth shows ERC20 and tron shows TRC20.
        assertEquals("ERC20 TRC20", text(eth, R.id.tv_chain) + " " + text(tron, R.id.tv_chain));
        tap(tron);
        // Tapping a deposit row reveals its expanded details.
        assertEquals(View.VISIBLE, tron.findViewById(R.id.ll_expand).getVisibility());

        ((RadioButton) detail.findViewById(R.id.rb_withdraw)).setChecked(true);
        // Checking the withdraw button switches tabs; idling lets the fragment swap finish before
        // its list is read.
        AppTestKit.idle();
        // No amount is given, so the top row with an amount is taken, which is the withdrawal just
        // made.
        View out = row(detail, "WithdrawDetailFragment", null);
        tap(out);
        assertEquals(detail.getString(R.string.under_review), text(out, R.id.tv_status));
        assertEquals(CoinKit.TRON_ADDRESS, text(out, R.id.tv_address));
        // The 11 requested splits into a 1 USDT fee and 10 USDT arriving.
        assertEquals("1 USDT / 10 USDT", text(out, R.id.tv_fee) + " / " + text(out, R.id.tv_arrival_quantity));
    }
}
