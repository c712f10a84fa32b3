/*
 * Feeds simulated WeChat replies into each WXEntryActivity under Robolectric and checks what the
 * player sees. Before each test WeChat is installed and AppActivity is created, so its static
 * handler exists when a reply is posted to it. reply builds WeChat's intent, creates the entry
 * activity with it, then idles the main looper so the handler's toast appears. A successful login
 * should toast the code, finish the entry activity and bring AppActivity back to the front. Every
 * other reply should toast an errcode_ string.
 */
package com.synelia.guanx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubs.WeChat;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * Five entry classes from different packages, each expected to behave the same way.
     */
    private static final List<Class<? extends Activity>> ENTRIES = Arrays.asList(
            com.synelia.guanwanbaidu.wxapi.WXEntryActivity.class,
            com.synelia.guanwansjbaidu.wxapi.WXEntryActivity.class,
            com.synelia.guanwannnbaidu.wxapi.WXEntryActivity.class,
            com.synelia.guanwanguandanbaidu.wxapi.WXEntryActivity.class,
            com.synelia.fish2.baiduguanwan.wxapi.WXEntryActivity.class);

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startApp() throws ReflectiveOperationException {
        WeChat.install(app);
        Robolectric.buildActivity(AppActivity.class).setup();
        // Drops anything already recorded, so getNextStartedActivity later returns only what a
        // reply started.
        shadowOf(app).clearNextStartedActivities();
    }

    /** WeChat answers entry with resp; returns the entry activity once AppActivity has shown it. */
    private Activity reply(Class<? extends Activity> entry, BaseResp resp) {
        Activity activity = Robolectric.buildActivity(entry, WeChat.reply(app, entry, resp)).create().get();
        // Runs the message the entry activity posted to AppActivity.myHandler, which is where the
        // toast is made.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void loginCodeReachesAppActivity() {
        for (Class<? extends Activity> entry : ENTRIES) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            // A code unique to each entry, so a toast left from an earlier pass of the loop can't
            // match.
            resp.code = "code-for-" + entry.getName();

            Activity activity = reply(entry, resp);

            assertEquals(resp.code, ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            Intent back = shadowOf(app).getNextStartedActivity();
            assertEquals(AppActivity.class.getName(), back.getComponent().getClassName());
            // Masks out other flags; both of these must be set, for example an intent with only
            // SINGLE_TOP fails.
            int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            assertEquals(flags, back.getFlags() & flags);
        }
    }

    private String toastFor(BaseResp resp, int errCode) {
        resp.errCode = errCode;
        // Error replies are only checked on the first entry class.
        reply(ENTRIES.get(0), resp);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void otherRepliesReportTheirErrcode() {
        assertEquals("errcode_cancel", toastFor(new SendAuth.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("errcode_deny", toastFor(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED));
        // An ERR_OK reply that is not a SendAuth.Resp is expected to toast errcode_success, not a
        // login code.
        assertEquals("errcode_success", toastFor(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK));
        // An errCode outside the handled ones is expected to give errcode_unknown.
        assertEquals("errcode_unknown", toastFor(new SendAuth.Resp(), -99));
    }
}
