/*
 * Exercises Binance market data through the app's own clients against the server that
 * StandInServer.start() launches. One test sends a ping for an unknown symbol and checks that
 * BinanceObserver turns the exchange's error code into a toast. The other reads BTCUSDT from the
 * REST 24h tickers, then opens the combined mini-ticker stream through the app's shared WebSocket
 * client and parses the first frame. The socket callback and the test thread share only a bounded
 * queue.
 */
package com.elmevex.royalq.exchange.binance.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmevex.royalq.exchange.binance.module.BianMarket;
import com.elmevex.royalq.websocket.WebSocketClient;
import com.elmevex.royalq.websocket.WebSocketHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.dcloud.baselib.util.Utils;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.WebSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * Binance's market data as the app fetches it: 24h tickers over REST and the mini-ticker stream
 * over the app's socket client, and the exchange's errors, from the stand-in that the build's
 * settings point the hosts at.
 */
@RunWith(AppTestRunner.class)
public class BinanceMarketFeedTest {
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @Test
    public void anExchangeErrorReachesTheUserWithItsCode() {
        // Gives Utils the application before the call whose error ends in the toast checked below.
        Utils.INSTANCE.init(RuntimeEnvironment.getApplication());
        // blockingSubscribe runs the observer to completion on this thread, so the toast exists by
        // the time of the assertion. onSuccess is left empty because only the error path matters
        // here.
        BinanceHttpManager.INSTANCE.getApiService().ping("NOPEUSDT").blockingSubscribe(
                new BinanceObserver<JsonObject>() {
                    @Override
                    public void onSuccess(JsonObject t) {
                    }
                });
        // The toast is "binance error: " followed by the exchange's own code.
        assertEquals("binance error: -1121", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tickersComeOverRestAndTheStream() throws Exception {
        List<BianMarket> markets = BinanceHttpManager.INSTANCE.getApiService().get24hr().blockingFirst();
        BianMarket btc = null;
        for (BianMarket market : markets) {
            if (market.getSymbol().equals("BTCUSDT")) btc = market;
        }
        assertTrue(Double.parseDouble(btc.getLastPrice()) > 0);

        // offer never blocks the socket's thread; frames beyond the 16 slots would be dropped.
        BlockingQueue<String> frames = new ArrayBlockingQueue<>(16);
        Request request = new Request.Builder()
                .url(BinanceHttpManager.INSTANCE.getWsUrl() + "/stream?streams=btcusdt@miniTicker").build();
        WebSocket socket = WebSocketClient.Companion.getInstance().getClient().newWebSocket(request,
                new WebSocketHandler() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        frames.offer(text);
                    }
                });
        // Waits up to 10 seconds for the first frame; a timeout returns null.
        String frame = frames.poll(10, TimeUnit.SECONDS);
        // Closes with the normal code 1000 once one frame has arrived.
        socket.close(1000, null);
        JsonObject data = JsonParser.parseString(frame).getAsJsonObject().getAsJsonObject("data");
        // In the mini-ticker payload, "s" is the symbol and "c" is the close price.
        assertEquals("BTCUSDT", data.get("s").getAsString());
        assertTrue(data.get("c").getAsDouble() > 0);
    }
}
