/*
 * Calls the ticker endpoints of Huobi, Coinbase, Kraken and Indodax through the app's own HTTP
 * managers, against the server that StandInServer.start() launches, and checks that each yields a
 * positive BTC price read from that exchange's own response shape.
 */
package com.elmevex.royalq.exchange;

import static org.junit.Assert.assertTrue;

import com.elmevex.royalq.exchange.coinbase.api.CoinbaseHttpManager;
import com.elmevex.royalq.exchange.huobi.api.HuobiHttpManager;
import com.elmevex.royalq.exchange.huobi.module.HuobiTicker;
import com.elmevex.royalq.exchange.indodax.api.IndodaxHttpManager;
import com.elmevex.royalq.exchange.kraken.api.KrakenHttpManager;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;

import standin.server.StandInServer;

/** Each exchange's tickers as the app's own services fetch and read them, from the stand-in. */
@RunWith(AppTestRunner.class)
public class ExchangeTickersTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void everyExchangeAnswersInItsOwnFormat() {
        // Stays 0 when no "btcusdt" entry is returned, which then fails the check below.
        double huobi = 0;
        for (HuobiTicker t : HuobiHttpManager.INSTANCE.getApiService().tickers().blockingFirst().getData()) {
            if (t.getSymbol().equals("btcusdt")) huobi = Double.parseDouble(t.getClose());
        }
        assertTrue(huobi > 0);

        JsonObject coinbase = CoinbaseHttpManager.INSTANCE.getApiService().tickers().blockingFirst();
        assertTrue(coinbase.getAsJsonObject("BTC-USDT").getAsJsonObject("stats_24hour").get("last").getAsDouble() > 0);

        JsonObject kraken = KrakenHttpManager.INSTANCE.getApiService().ticker("XBTUSDT").blockingFirst();
        // Kraken's pair is "XBTUSDT", and its price is the first element of the "c" array.
        assertTrue(kraken.getAsJsonObject("result").getAsJsonObject("XBTUSDT").getAsJsonArray("c").get(0).getAsDouble() > 0);

        JsonObject indodax = IndodaxHttpManager.INSTANCE.getApiService().summaries().blockingFirst();
        // Indodax is read on its "btc_idr" ticker under "tickers".
        assertTrue(indodax.getAsJsonObject("tickers").getAsJsonObject("btc_idr").get("last").getAsDouble() > 0);
    }
}
