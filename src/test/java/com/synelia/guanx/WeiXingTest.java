package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PayServer;
import stubs.WeChat;

@RunWith(RobolectricTestRunner.class)
public class WeiXingTest {

    private static final String PAY_HOST = "pay.gamehost.example";
    /** Where WeiXing's https requests to PAY_HOST go: the pay-server stand-in's port on 127.0.0.1. */
    private static volatile int payPort;
    /**
     * Counts redirected requests, so a test can check that none reached the pay host.
     */
    private static volatile int requests;
    /**
     * URL.setURLStreamHandlerFactory throws an Error if called a second time in one JVM, so this
     * static flag makes sure only the first test installs it.
     */
    private static boolean redirected;

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private WeiXing weiXing;

    @Before
    public void startAppAndPayServer() throws Exception {
        if (!redirected) {
            // Returning null for every protocol but https leaves the JDK's own handlers in place,
            // including the http one the redirect below relies on.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!PAY_HOST.equals(url.getHost())) {
                        // Keeps the tests off the real network: any other https host fails with an
                        // IOException.
                        throw new IOException("no network here: " + url);
                    }
                    requests++;
                    return new URL("http", "127.0.0.1", payPort, url.getFile()).openConnection();
                }
            });
            redirected = true;
        }
        // Port 0 lets the system pick a free port, which the next line reads back for the
        // redirect.
        server = PayServer.start(0);
        payPort = server.getAddress().getPort();
        WeChat.install(app);
        weiXing = new WeiXing(Robolectric.buildActivity(AppActivity.class).setup().get());
        shadowOf(app).clearNextStartedActivities();
        // Clears toasts left from setup, so nextToast only sees what topay produced.
        ShadowToast.reset();
    }

    @After
    public void stopPayServer() {
        server.stop(0);
    }

    private static JSONObject order(String id) throws JSONException {
        return new JSONObject().put("orderid", id);
    }

    /** Runs the main looper until next gives what the network thread has done, and returns it. */
    private static <T> T await(Supplier<T> next) throws InterruptedException {
        // Gives up after 500 rounds with a 20 ms sleep each, so at least about 10 seconds.
        for (int i = 0; i < 500; i++) {
            // Idling first runs anything the network thread posted before the check.
            shadowOf(Looper.getMainLooper()).idle();
            T done = next.get();
            if (done != null) {
                return done;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the network thread did nothing");
    }

    private static String nextToast() throws InterruptedException {
        String text = await(ShadowToast::getTextOfLatestToast);
        // Reset so the next call waits for a new toast instead of returning this one again.
        ShadowToast.reset();
        return text;
    }

    private PayReq payReqSentToWeChat() throws InterruptedException {
        Intent intent = await(shadowOf(app)::getNextStartedActivity);
        assertEquals(WeChat.PACKAGE, intent.getComponent().getPackageName());
        // The SDK picks this class from the meta-data that WeChat.install adds to the WeChat
        // package.
        assertEquals(WeChat.PAY_ENTRY, intent.getComponent().getClassName());
        PayReq req = new PayReq();
        // Reads the PayReq back from the extras the way WeChat would receive it.
        req.fromBundle(intent.getExtras());
        return req;
    }

    @Test
    public void payHandsTheServersOrderToWeChat() throws Exception {
        // topay returns 0 straight away, and the request to WeChat only shows up later through
        // await.
        assertEquals(0, weiXing.topay(order("order-1")));
        PayReq first = payReqSentToWeChat();

        assertEquals(BuildConfig.GG_APP_ID, first.appId);
        assertEquals(PayServer.PARTNER_ID, first.partnerId);
        assertEquals(PayServer.prepayId("order-1"), first.prepayId);
        // Re-signs the six fields WeChat receives, so a field changed after the server signed it
        // fails the check.
        assertEquals(PayServer.sign(Map.of("appid", first.appId, "partnerid", first.partnerId,
                "prepayid", first.prepayId, "noncestr", first.nonceStr, "timestamp", first.timeStamp,
                "package", first.packageValue)), first.sign);

        assertEquals(0, weiXing.topay(order("order-2")));
        // A second order must produce a new prepayId, so the first reply can't be reused.
        assertNotEquals(first.prepayId, payReqSentToWeChat().prepayId);
    }

    @Test
    public void payErrorsAreShownToThePlayer() throws Exception {
        requests = 0;
        // With WeChat removed, topay is expected to toast 未安装微信 and still return 0.
        shadowOf(app.getPackageManager()).removePackage(WeChat.PACKAGE);
        assertEquals(0, weiXing.topay(order("order-3")));
        assertEquals("未安装微信", nextToast());
        WeChat.install(app);

        try {
            // A missing orderid is expected to throw JSONException from topay itself, before any
            // request is made.
            weiXing.topay(new JSONObject());
            fail("no orderid");
        } catch (JSONException expected) {
        }
        // Zero proves the failed call above never reached PAY_HOST.
        assertEquals(0, requests);

        // An empty orderid does reach the server, which answers with retmsg "missing order"; the
        // toast is expected to show that text after 返回错误.
        weiXing.topay(order(""));
        assertEquals("返回错误missing order", nextToast());

        // Opening and closing a socket yields a port nothing listens on, so the redirected request
        // fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            payPort = closed.getLocalPort();
        }
        weiXing.topay(order("order-4"));
        assertEquals("服务器请求错误", nextToast());
        // A failed request must not start WeChat.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void md5IsLowercaseHexKeepingLeadingZeros() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", WeiXing.getMD5("abc"));
        // The MD5 of "a" begins with a 0 byte, so this checks that the leading zero is kept.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", WeiXing.getMD5("a"));
    }
}
