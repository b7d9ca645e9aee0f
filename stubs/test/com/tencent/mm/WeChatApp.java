/*
 * Stand-in for the WeChat app (package com.tencent.mm) under Robolectric; the app itself is not served.
 * It installs com.tencent.mm so that the served OpenSDK finds it, takes the PayReq that the SDK sends,
 * and answers through the SDK's own channel to the game's .wxapi activity, which it then starts.
 * Pay is billing: it answers unpaid (errCode -2) unless a test's own call sets another code.
 */
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final String PAY_ENTRY_KEY = "com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME";

    private final Application app = RuntimeEnvironment.getApplication();
    private int payAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;

    /** Installs com.tencent.mm, signed as the SDK expects, with its pay entry named. */
    public WeChatApp() throws ReflectiveOperationException {
        Field field = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        field.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) field.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString(PAY_ENTRY_KEY, PACKAGE + ".PayEntry");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The errCode of later pay answers; only a test's own call sets it. */
    public void setPayAnswer(int errCode) {
        payAnswer = errCode;
    }

    /** The PayReq that the SDK last sent to WeChat, or null when it sent none. */
    public PayReq takePayReq() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getExtras() == null) {
            return null;
        }
        PayReq req = new PayReq();
        req.fromBundle(intent.getExtras());
        return req;
    }

    /** Answers a pay request to PACKAGE.wxapi.WXPayEntryActivity and starts that activity. */
    public Activity answerPay(PayReq req) throws ClassNotFoundException {
        PayResp resp = new PayResp();
        resp.errCode = payAnswer;
        resp.prepayId = req.prepayId;
        return answer(resp, "WXPayEntryActivity");
    }

    /** Answers a login request to PACKAGE.wxapi.WXEntryActivity and starts that activity. */
    public Activity answerLogin(int errCode, String state, String code) throws ClassNotFoundException {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.state = state;
        resp.code = code;
        return answer(resp, "WXEntryActivity");
    }

    private Activity answer(BaseResp resp, String entry) throws ClassNotFoundException {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi." + entry;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
