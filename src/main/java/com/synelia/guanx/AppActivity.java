/*
 * Builds the WeChat API object when the activity is created, registers the app id with it, and
 * makes a handler that toasts whatever object it is sent. Both are static fields, so they stay
 * null until onCreate has run and are replaced each time the activity is created again.
 */
package com.synelia.guanx;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * The activity Android starts from the launcher. Holds the WeChat API that WeiXing pays through,
 * and the handler that wxapi.WXEntryActivity sends WeChat's login reply to.
 */
public class AppActivity extends Activity {

    public static IWXAPI api;
    /** Shows msg.obj to the player: what 10708 carries the login code, what 10700 an errcode_ string. */
    public static Handler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The true argument asks the SDK to check WeChat's package signature before talking to it.
        api = WXAPIFactory.createWXAPI(this, BuildConfig.GG_APP_ID, true);
        api.registerApp(BuildConfig.GG_APP_ID);
        // Bound to the main looper so messages sent from any thread run on the UI thread, where
        // Toast can be shown.
        myHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // String.valueOf turns a null obj into the text "null" rather than throwing.
                Toast.makeText(AppActivity.this, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
