/*
 * Opens the deposit screen from the assets screen, then its chain dialog, and checks each of two
 * chains. For each, the address text must be well formed and the dialog's QR image must decode to
 * exactly that text. The first chain is TRON; tapping the second switches the dialog to an ETH
 * address and the deposit screen's chain label to ERC20.
 */
package com.elmevex.royalq.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elmevex.royalq.AppTestKit;
import com.elmevex.royalq.R;
import com.elmevex.royalq.member.AssetsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job: the deposit address of each chain, with its QR code, from the assets screen of the mine tab. */
@RunWith(AppTestRunner.class)
public class DepositAddressTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AppTestKit.startServer();
    }

    @Test
    public void showsEachChainsAddressAsTextAndQrCode() throws Exception {
        AppTestKit.freshInstall();
        AppTestKit.signIn();
        AssetsActivity assets = CoinKit.assets();
        CoinKit.tap(assets, R.id.ll_coin_in);
        DepositActivity deposit = AppTestKit.next(assets);
        CoinKit.tap(deposit, R.id.tv_deposit);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView address = dialog.findViewById(R.id.tv_address);
        RecyclerView chains = dialog.findViewById(R.id.recycler_chain);
        // The dialog fills its chain list and address after loading, so both are awaited before
        // reading.
        AppTestKit.waitFor("the chains and the address", () -> chains.getChildCount() == 2 && address.length() > 0);
        String tron = address.getText().toString();
        assertTrue(tron, tron.matches("T[1-9A-HJ-NP-Za-km-z]{33}"));
        assertEquals(tron, qr(dialog));

        CoinKit.tap(chains.getChildAt(1).findViewById(R.id.tv_chain));
        // The 0x prefix marks the switch as done, since the old TRON text starts with T.
        AppTestKit.waitFor("the eth address", () -> address.getText().toString().startsWith("0x"));
        String eth = address.getText().toString();
        assertEquals(eth, qr(dialog));
        assertEquals("ERC20", ((TextView) deposit.findViewById(R.id.tv_chain)).getText().toString());
    }

    /**
     * Reads the dialog's QR image with ZXing: the drawable's pixels go into a luminance source,
     * are binarized and then decoded. Any decode failure becomes an AssertionError, so the test
     * fails carrying ZXing's cause.
     */
    private static String qr(Dialog dialog) {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Fills the array row by row with stride w, the layout RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                    new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(w, h, pixels))),
                    // the picture is the code alone, as drawn (no camera's view to search)
                    java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
