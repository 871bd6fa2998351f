/*
 * Sends some outgoing requests to another origin based on their path, replacing scheme, host and
 * port while keeping path, query and the headers already set. The first matching branch wins, and
 * every other request passes unchanged.
 */
package com.elmevex.royalq.api.interceptor

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class HostInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val originalRequest: Request = chain.request()

        val url = originalRequest.url()
        // Holds only the scheme and host, without the port, so the third branch appends the port
        // itself.
        val scheme = "${url.scheme()}://${url.host()}"
        val path = url.encodedPath()

        // 动态Host
        if (path.startsWith("/oapi/")) {
            // 外网Host
            val newBaseUrl = HttpUrl.parse("https://trading.example")
            val oldHttpUrl = originalRequest.url()
            // HttpUrl.port() returns the scheme's default, 443 for https, when none is written, so
            // an explicit old port is replaced too.
            val newUrl = oldHttpUrl.newBuilder()
                .scheme(newBaseUrl!!.scheme())
                .host(newBaseUrl.host())
                .port(newBaseUrl.port())
                .build()
            builder.url(newUrl)
        }
        else if (scheme != "https://api.trading.example" && url.encodedPath() == "/fapi/v1/user/proxyip") {
            // 测试环境Host
            val newBaseUrl = HttpUrl.parse("https://tests.trading.example")
            // The proxy-ip lookup is redirected only when the request is not already on the
            // default API origin.
            val oldHttpUrl = originalRequest.url()
            val newUrl = oldHttpUrl.newBuilder()
                .scheme(newBaseUrl!!.scheme())
                .host(newBaseUrl.host())
                .port(newBaseUrl.port())
                .build()
            builder.url(newUrl)
        } else if ("$scheme:${url.port()}" == "http://192.168.31.209:9801" &&
            (url.encodedPath() == "/fapi/v1/user" ||
                    url.encodedPath() == "/fapi/v1/trade/count" ||
                    url.encodedPath() == "/fapi/v1/trade/count/day" ||
                    url.encodedPath() == "/fapi/v1/trade/count/exchange_day")
        ) {
            // 测试环境Host
            val newBaseUrl = HttpUrl.parse("http://192.168.31.209:9802")
            // Four user and trade-count paths on one fixed local origin move to the same host on
            // another port.
            val oldHttpUrl = originalRequest.url()
            val newUrl = oldHttpUrl.newBuilder()
                .scheme(newBaseUrl!!.scheme())
                .host(newBaseUrl.host())
                .port(newBaseUrl.port())
                .build()
            builder.url(newUrl)
        }
        return chain.proceed(builder.build())
    }
}
