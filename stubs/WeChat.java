/*
 * Stand-in for the WeChat app, which can't be had here: under Robolectric it registers package
 * com.tencent.mm the way the WeChat Open SDK looks WeChat up, and builds the intent with which
 * WeChat answers an app's .wxapi.WXEntryActivity. It makes no payment and reports none as made.
 */
package stubs;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;

import org.robolectric.Shadows;

public final class WeChat {

    public static final String PACKAGE = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
    /** The class that takes a PayReq inside WeChat, published to the SDK in WeChat's meta-data. */
    public static final String PAY_ENTRY = "com.tencent.mm.plugin.base.stub.WXPayEntryActivity";

    /** Installs WeChat, signed as the SDK expects, in the package manager of context. */
    public static void install(Context context) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
        Shadows.shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** The intent WeChat sends to entryActivity of the app of context, carrying resp. */
    public static Intent reply(Context context, Class<?> entryActivity, BaseResp resp) {
        Context weChat = new ContextWrapper(context.getApplicationContext()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.targetClassName = entryActivity.getName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(weChat, args);
        Intent intent = Shadows.shadowOf((Application) context.getApplicationContext()).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        return intent;
    }
}
