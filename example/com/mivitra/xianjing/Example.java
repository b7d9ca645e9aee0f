/*
 * Drives the plug-in the way Unity would, inside one Robolectric test, and prints each outcome.
 * Pay and login run as round trips: a bridge call sends a PayReq, WeChatApp reads it back from the
 * next started activity and answers through the SDK channel, and the started .wxapi activity
 * reports to the Unity or UPass log, which last reads back. The WAF half feeds response headers to
 * WafHttpSecurity, drives the loaded pages through WafPage, and reads the stored request headers.
 * The steps share static state, so their order matters.
 */
package com.mivitra.xianjing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.bytedance.gameprotect.WafHttpSecurity;
import com.bytedance.gameprotect.WafPage;
import com.mivitra.xianjing.wxapi.WXPayEntryActivity;
import com.mivitra.xianjing.wxapi.WeChatActivity;
import com.mivitra.xianjing.wxapi.WeChatBridge;
import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.unity.upass.WeChatSDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part with the plug-in, under Robolectric, and prints each result. The WeChat app and the
 * WAF pages are the stand-ins in stubs/test; Unity's and UPass's own logs are read back and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String HOST = "https://game.example.com";

    @Test
    public void run() throws Exception {
        // A fully set-up activity is the Context for the WeChat calls and the window whose content
        // view receives the WAF verification WebView.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        print("IsWechatInstalled before WeChat is there", WeChatBridge.IsWechatInstalled(game));
        // Constructing WeChatApp installs com.tencent.mm in Robolectric's package manager, signed
        // as the SDK expects, so this print can differ from the one above.
        WeChatApp wechat = new WeChatApp();
        print("IsWechatInstalled after", WeChatBridge.IsWechatInstalled(game));

        // WeChatTest expects this bridge to send Sign=WXPay as the package even though "ignored"
        // is passed; the last two arguments name the Unity object and method that the pay answer
        // goes to.
        WeChatBridge.WeChatPayReq(game, "wxapp01", "1900000109", "wx2017033010242291fcfe0db70013231072",
                "ignored", "5K8264ILTKCH16CQ2502SI8ZNMTM67VS", "1490840662", "C380BEC2BFD727A4B6845133519F3AD6",
                "GameManager", "WXCallback");
        // takePayReq rebuilds the request from the extras of the next started activity, so it must
        // come right after the send that produced it.
        print("WeChatBridge.WeChatPayReq: WeChat got", describe(wechat.takePayReq()));

        WeChatActivity pay = Robolectric.buildActivity(WeChatActivity.class).setup().get();
        print("WeChatActivity created with APP_ID", WeChatActivity.APP_ID);
        print("WeChatActivity.IsWechatInstalled", pay.IsWechatInstalled());
        // Unlike the static bridge, this entry sends the package argument as given, and it
        // replaces the object and callback kept for the pay answer.
        pay.WeChatPayReq("wxapp01", "1900000109", "wx20170330", "Sign=WXPay", "nonce02", "1490840700", "sign02",
                "Shop", "OnPaid");
        PayReq req = wechat.takePayReq();
        print("WeChatActivity.WeChatPayReq: WeChat got", describe(req));
        print("kept for the answer", WXPayEntryActivity.GameObjectName + "." + WXPayEntryActivity.CallBackFuncName);

        // WeChatApp starts with ERR_USER_CANCEL as its answer, so WXPayEntryActivity reports
        // "cancel", giving Shop.OnPaid(cancel) in the Unity log.
        wechat.answerPay(req);
        print("WeChat answers unpaid (-2); Unity got", last("Unity"));
        // Later answers use ERR_OK, which WXPayEntryActivity reports to Unity as success.
        wechat.setPayAnswer(BaseResp.ErrCode.ERR_OK);
        wechat.answerPay(req);
        print("WeChat answers paid (0); Unity got", last("Unity"));

        // WXEntryActivity compares each answer's state with the state stored here, so both setters
        // must run before answerLogin.
        WeChatSDK.setWechatAPPID("wxapp01");
        WeChatSDK.setReqState("state-7f3a");
        wechat.answerLogin(BaseResp.ErrCode.ERR_OK, "state-7f3a", "code-0a1b");
        print("login answer with the request's state; UPass got", last("UPass"));
        // A state other than state-7f3a is reported to UPass as error -1 instead of passing the
        // code on.
        wechat.answerLogin(BaseResp.ErrCode.ERR_OK, "state-forged", "code-0a1b");
        print("login answer with another state; UPass got", last("UPass"));

        WXPayEntryActivity.showText("shown from Unity");
        print("showText logged", last("WXPayEntryActivity"));

        // Before any page has set headers, WafHttpSecurityTest expects only X-Waf-Client-Type: app
        // for a host.
        print("getRequestHeaders", WafHttpSecurity.getRequestHeaders(HOST));
        Map<String, String> dytoken = new HashMap<>();
        dytoken.put("X-Waf-Sdk-Token", "dy-1234");
        dytoken.put("X-Waf-Sdk-Type", "DyToken");
        // A token whose type matches dytoken, ignoring case, makes WafHttpSecurity load a hidden
        // WebView at HOST/waf/sdk/v1/dytoken?token=dy-1234, kept per host.
        WafHttpSecurity.handleResponseHeaders(game, HOST, "GameClient/1.1.4", dytoken, null);
        WebView tokenPage = WafPage.dytokenView(HOST);
        print("dytoken page loaded", WafPage.url(tokenPage));
        // The page's setheaders map is stored for HOST and merged into later getRequestHeaders
        // results for it.
        WafPage.postMessage(tokenPage, "{\"setheaders\":{\"X-Waf-Dytoken\":\"abc123\"}}");
        print("getRequestHeaders after the page's setheaders", WafHttpSecurity.getRequestHeaders(HOST));

        Map<String, String> verify = new HashMap<>();
        verify.put("X-Waf-Sdk-Token", "v-5678");
        // A token with no type opens the visible verification page, whose outcome arrives through
        // this handler.
        WafHttpSecurity.handleResponseHeaders(game, HOST, null, verify, new WafHttpSecurity.HandleResult() {
            @Override
            public void onVerificationCompleted(String action) {
                print("HandleResult.onVerificationCompleted", action);
            }

            @Override
            public void onVerificationFailed(String action) {
                print("HandleResult.onVerificationFailed", action);
            }
        });
        WebView page = WafPage.verificationView(game);
        print("verification page shown", WafPage.url(page) + (page.isShown() ? " (visible)" : " (hidden)"));
        // The page's action becomes the argument of onVerificationCompleted; that call and the
        // page's removal are posted to the main looper, so it is idled before they are checked.
        WafPage.postMessage(page, "{\"setheaders\":{\"X-Waf-Pass\":\"ok\"},\"action\":\"verified\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // verificationView looks only at the content's last child, so true means the page was
        // removed.
        print("page torn down", WafPage.verificationView(game) == null);
        print("getRequestHeaders after verification", WafHttpSecurity.getRequestHeaders(HOST));
    }

    private static String describe(PayReq req) {
        return "appId=" + req.appId + " partnerId=" + req.partnerId + " prepayId=" + req.prepayId
                + " package=" + req.packageValue + " nonceStr=" + req.nonceStr + " timeStamp=" + req.timeStamp
                + " sign=" + req.sign;
    }

    /**
     * ShadowLog keeps the run's entries, so the last one for a tag is the answer just given;
     * "nothing" means none was logged.
     */
    private static String last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? "nothing" : logs.get(logs.size() - 1).msg;
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }
}
