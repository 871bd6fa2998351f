/*
 * Drives ResponseObserver and its list variants by calling onNext and onError directly, then reads
 * what they produced. That is the value passed to onSuccess, the newest toast as counted by
 * Robolectric, and the ids of RxBusBean events posted on the bus. setUp subscribes to the bus
 * before each test and tearDown disposes and unregisters it, so events holds only ids posted
 * during the current test.
 */
package com.elmevex.royalq.api.observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.elmevex.royalq.R;
import com.google.gson.JsonParseException;

import io.dcloud.baselib.net.request.bean.BaseResponse;
import io.dcloud.baselib.net.request.exception.ApiException;
import io.dcloud.baselib.rx.RxBus;
import io.dcloud.baselib.rx.RxBusBean;
import io.dcloud.baselib.util.Utils;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** How the response observers hand data on and turn errors into toasts or bus events. */
@RunWith(AppTestRunner.class)
public class ResponseObserverTest {
    private Application app;
    private final List<Integer> events = new ArrayList<>();
    private Observable<RxBusBean> bus;
    private Disposable subscription;
    /**
     * Starts as "none" so a test can tell an onSuccess that never ran from one called with null.
     */
    private Object received = "none";

    private final ResponseObserver<String> observer = new ResponseObserver<String>() {
        @Override
        public void onSuccess(String t) {
            received = t;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.INSTANCE.init(app);
        bus = RxBus.Companion.getInstance().register(RxBusBean.class);
        subscription = bus.subscribe(bean -> events.add(bean.getId()));
    }

    @After
    public void tearDown() {
        subscription.dispose();
        // The bus comes from getInstance and outlives this test object, so the registration is
        // removed along with the subscription.
        RxBus.Companion.getInstance().unregister(RxBusBean.class, bus);
    }

    /**
     * Compares the toast count before and after onError. An error that shows nothing returns null
     * instead of the text of an earlier toast.
     */
    private String toastFor(Throwable e) {
        int before = ShadowToast.shownToastCount();
        observer.onError(e);
        return ShadowToast.shownToastCount() == before ? null : ShadowToast.getTextOfLatestToast();
    }

    private static HttpException http(int code) {
        // Response.error accepts only codes of 400 and up, which covers the 404 and 503 used here.
        return new HttpException(Response.error(code, ResponseBody.create(null, "")));
    }

    @Test
    public void dataReachesOnSuccess() {
        BaseResponse<String> response = new com.google.gson.Gson().fromJson(
                "{\"code\":200,\"data\":\"payload\"}",
                new com.google.gson.reflect.TypeToken<BaseResponse<String>>() {}.getType());
        observer.onNext(response);
        assertEquals("payload", received);
    }

    @Test
    public void listObserversPageWithTheOuterOrTheInnerTotal() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        java.lang.reflect.Type type = new com.google.gson.reflect.TypeToken<
                io.dcloud.baselib.net.request.bean.BaseListResponse<List<String>>>() {}.getType();
        io.dcloud.baselib.net.request.bean.BaseListResponse<List<String>> paged =
                gson.fromJson("{\"code\":200,\"total\":7,\"data\":{\"list\":[\"a\",\"b\"],\"total\":2}}", type);
        io.dcloud.baselib.net.request.bean.BaseListResponse<List<String>> empty =
                gson.fromJson("{\"code\":200,\"total\":7}", type);
        List<Object> seen = new ArrayList<>();
        ResponseListObserver2<String> outer = new ResponseListObserver2<String>() {
            @Override
            public void onSuccess(List<String> t, int total) {
                seen.add(t);
                seen.add(total);
            }
        };
        ResponseListObserver3<String> inner = new ResponseListObserver3<String>() {
            @Override
            public void onSuccess(List<String> t, int total) {
                seen.add(t);
                seen.add(total);
            }
        };
        outer.onNext(paged);
        inner.onNext(paged);
        inner.onNext(empty);
        assertEquals(java.util.Arrays.asList(java.util.Arrays.asList("a", "b"), 7,
                java.util.Arrays.asList("a", "b"), 2, null, 0), seen);
    }

    @Test
    public void apiErrorsShowTheirMessageExceptExpiredTokenAndSilentCodes() {
        // Code 600 shows no toast but posts one bus event, with id 100.
        assertNull(toastFor(new ApiException(600, null, "expired", null)));
        assertEquals(1, events.size());
        assertEquals(100, (int) events.get(0));

        // Code 201 shows nothing. A 400 shows its message, or the error_connect text when the
        // message is empty. None of these adds a bus event.
        assertNull(toastFor(new ApiException(201, null, "quiet", null)));
        assertEquals("wrong password", toastFor(new ApiException(400, null, "wrong password", null)));
        assertEquals(app.getString(R.string.error_connect), toastFor(new ApiException(400, null, "", null)));
        assertEquals(1, events.size());
    }

    @Test
    public void transportErrorsMapToTheirTexts() {
        String connect = app.getString(R.string.error_connect);
        // 503 maps to request_ban_tips and other HTTP codes to error_connect followed by the code.
        // A parse error maps to error_connect followed by 1001, and an exception of no mapped kind
        // shows nothing.
        assertEquals(app.getString(R.string.request_ban_tips), toastFor(http(503)));
        assertEquals(connect + 404, toastFor(http(404)));
        assertEquals(app.getString(R.string.error_network), toastFor(new UnknownHostException("x")));
        assertEquals(connect + 1001, toastFor(new JsonParseException("bad json")));
        assertNull(toastFor(new IllegalStateException("other")));
    }
}
