/*
 * Checks how HostInterceptor rewrites request addresses by running real OkHttp calls whose last
 * interceptor answers locally. Each test builds a request and hands it to send, which passes it
 * through HostInterceptor and returns it as it reached the end of the chain. The assertions then
 * read that request's URL, method and headers.
 */
package com.elmevex.royalq.api.interceptor;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;

/** Which host HostInterceptor sends each request to; nothing leaves the JVM. */
public class HostInterceptorTest {
    /**
     * Written by the recording interceptor during execute and read back right after; each call to
     * send overwrites it.
     */
    private Request sent;

    private Request send(Request request) throws IOException {
        // Application interceptors run in the order they are added, so the recorder sees the
        // request after HostInterceptor has changed it. It builds a 200 response itself and never
        // calls proceed, so no connection is made.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HostInterceptor())
                .addInterceptor(chain -> {
                    sent = chain.request();
                    return new Response.Builder().request(sent).protocol(Protocol.HTTP_1_1).code(200)
                            .message("OK").body(ResponseBody.create(null, "")).build();
                })
                .build();
        // Closing the response releases its empty body.
        client.newCall(request).execute().close();
        return sent;
    }

    @Test
    public void openApiPathsGoToThePublicHostKeepingMethodHeadersAndQuery() throws IOException {
        Request request = new Request.Builder().url("https://api.trading.example:8443/oapi/v1/currency/rate?a=1")
                .header("token", "t1")
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build();
        Request out = send(request);
        // The expected address also drops port 8443: with no port given, HTTPS uses 443, which the
        // URL string leaves out.
        assertEquals("https://trading.example/oapi/v1/currency/rate?a=1", out.url().toString());
        assertEquals("POST", out.method());
        assertEquals("t1", out.header("token"));
    }

    @Test
    public void proxyIpGoesToTheTestHostUnlessAskedOfTheApiHost() throws IOException {
        assertEquals("tests.trading.example",
                send(new Request.Builder().url("https://api.other.example/fapi/v1/user/proxyip").build()).url().host());
        assertEquals("api.trading.example",
                send(new Request.Builder().url("https://api.trading.example/fapi/v1/user/proxyip").build()).url().host());
    }

    @Test
    public void otherRequestsAreForwardedUnchanged() throws IOException {
        String url = "https://api.trading.example/fapi/v1/user";
        assertEquals(url, send(new Request.Builder().url(url).build()).url().toString());
    }
}
