/*
 * Builds a HeaderInterceptor, adds to its builder after build, and sends one OkHttp request
 * through it. A final interceptor records the request and returns an empty 200 without any
 * network. The assertions show that later builder additions still reach the request, and that a
 * common header replaces a same-named one the request set. Other headers are kept.
 */
package io.dcloud.baselib.net.request.interceptor;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;

/** The common headers HeaderInterceptor puts on every request. */
public class HeaderInterceptorTest {
    /**
     * The request as it arrives after HeaderInterceptor has run, captured by the last interceptor.
     */
    private Request sent;

    @Test
    public void commonHeadersWinOverPerRequestOnesAndLaterAdditionsApply() throws IOException {
        HeaderInterceptor.Builder builder = new HeaderInterceptor.Builder()
                .addHeader("lang", "en-US")
                .addHeader("version", 3);
        HeaderInterceptor interceptor = builder.build();
        // Changes lang and adds ratio after build; the request must carry both of these values.
        builder.addHeader("lang", "zh-CN").addHeader("ratio", 1.5);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(chain -> {
                    sent = chain.request();
                    return new Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(200)
                            .message("OK").body(ResponseBody.create(null, "")).build();
                })
                .build();
        // The request's own lang must be replaced and its own header kept. close releases the
        // empty body.
        client.newCall(new Request.Builder().url("https://api.trading.example/x")
                .header("lang", "fr-FR").header("own", "kept").build()).execute().close();

        assertEquals("zh-CN", sent.header("lang"));
        // Exactly one lang value means the common header replaced the request's, rather than being
        // appended to it.
        assertEquals(1, sent.headers("lang").size());
        // Non-string values go out as text: 3 as "3" and 1.5 as "1.5".
        assertEquals("3", sent.header("version"));
        assertEquals("1.5", sent.header("ratio"));
        assertEquals("kept", sent.header("own"));
    }
}
