/*
 * Provides an MD5 hex helper and starts WeChat payments for AppActivity. topay checks that WeChat
 * is installed, then asks the payment server on a background thread for signed order parameters. A
 * reply without retcode becomes a PayReq sent through AppActivity.api; other replies, empty bodies
 * and exceptions are reported as toasts posted to the main thread. The result of the payment
 * itself is not returned by topay.
 */
package com.synelia.guanx;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXing {

    public static String getMD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the same text can hash differently
            // under another default; null content throws here.
            digest.update(content.getBytes());
            return getHashString(digest);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getHashString(MessageDigest digest) {
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // Writes two hex digits per byte, high nibble first, keeping leading zeros: 0xFF gives
            // "ff" and 0x0A gives "0a", so an MD5 digest always gives 32 characters.
            builder.append(Integer.toHexString((b >> 4) & 0xf));
            builder.append(Integer.toHexString(b & 0xf));
        }
        return builder.toString();
    }

    Handler m_main_Handler;
    /**
     * Held weakly so this object does not keep the activity alive; get() can return null after the
     * activity is collected.
     */
    private WeakReference<AppActivity> mActivity;
    public WeiXing(AppActivity activity)
    {
        mActivity=new WeakReference<AppActivity>(activity);
        m_main_Handler=new Handler(Looper.getMainLooper());
    }

    /** Toasts need the main thread; the network thread posts them there. */
    private void showToast(final String text)
    {
        m_main_Handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity.get(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

      /**
       * Returns 0 on every path; a missing "orderid" throws JSONException to the caller before any
       * thread starts, and the payment outcome is only visible through the toasts and the WeChat
       * API.
       */
      public int topay(final JSONObject pricetag) throws JSONException
    {

        // 检测是否安装了微信
        if(!AppActivity.api.isWXAppInstalled())
        {
            //未安装提示
            Toast.makeText(mActivity.get(), "未安装微信", Toast.LENGTH_SHORT).show();
            return 0;
        }
        final String OrderId = pricetag.getString("orderid");
          Runnable networkTask = new Runnable() {
              @Override
              public void run() {
                  try {

                      String url = "https://pay.gamehost.example/payment/weixinself/payorder?appid="+BuildConfig.GG_APP_ID+"&order="+OrderId;
                      byte[] body=Util.httpGet(url);
                      // A null or empty body means the request failed. A body with retcode is an
                      // error reply whose retmsg is shown to the user.
                      if (body!=null&&body.length>0) {
                          JSONObject json = new JSONObject(new String(body));
                          if(!json.has("retcode"))
                          {
                              PayReq req = new PayReq();
                              req.appId = json.getString("appid");
                              req.partnerId =json.getString("partnerid");
                              req.prepayId = json.getString("prepayid");
                              req.nonceStr =json.getString("noncestr");
                              req.timeStamp =json.getString("timestamp");
                              req.packageValue = json.getString("package");
                              req.sign =json.getString("sign");
                              AppActivity.api.sendReq(req);
                          }else{
                              showToast("返回错误" + json.getString("retmsg"));
                          }
                      }else{
                          showToast("服务器请求错误");
                      }
                  }catch(Exception e)
                  {
                      showToast("异常："+e.getMessage());
                  }

              }
          };

        // The HTTP request runs on its own thread because Android does not allow network calls on
        // the main thread; topay returns before the request completes.
        new Thread(networkTask).start();

        return 0;
    }
}
