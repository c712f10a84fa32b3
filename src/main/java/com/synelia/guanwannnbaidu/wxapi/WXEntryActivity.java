/*
 * Relays the response that WeChat sends back to this package to AppActivity. onCreate forwards the
 * launch intent to the SDK, which calls onResp with the result. onResp converts the error code to
 * a message code and text, posts them on AppActivity.myHandler, then finishes and brings
 * AppActivity back to the front.
 */
package com.synelia.guanwannnbaidu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.synelia.guanx.AppActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private static final String APP_ID = "YOUR_WX_APP_ID";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
            // true enables the SDK's signature check; handleIntent unpacks the intent and routes
            // it to onReq or onResp on this object.
            api = WXAPIFactory.createWXAPI(this,APP_ID,true);
            api.handleIntent(getIntent(),this);
        super.onCreate(savedInstanceState);

    }


    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        String result = "errcode_unknown";

        // Kept for all outcomes except a successful SendAuth response, where it becomes 10708 and
        // the message text is the auth code instead of a status string.
        int wxret = 10700;
        switch (resp.errCode)
        {
            case BaseResp.ErrCode.ERR_OK:
                result = "errcode_success";
                if(resp instanceof SendAuth.Resp){
                    result = ((SendAuth.Resp) resp).code;
                    wxret = 10708;
                }
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "errcode_cancel";
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "errcode_deny";
                break;

            case BaseResp.ErrCode.ERR_BAN:
                result = "errcode_ban";
                break;

            default:
                result = "errcode_unknown";
                break;
        }
        Message msg = new Message();
        msg.what = wxret;
        msg.obj = result;
        // The message is queued before finish, so AppActivity gets it even though this activity
        // ends right after.
        AppActivity.myHandler.sendMessage(msg);

        finish();

        Intent newIntent = new Intent(WXEntryActivity.this, AppActivity.class);
        // Brings an already running AppActivity forward and reuses it rather than starting a new
        // instance.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(newIntent);

    }
}
