/*
 * Checks the WeChat side of the plug-in: install detection, the PayReq that each pay entry sends,
 * and how WeChat's pay and login answers reach Unity and UPass. WeChatApp installs com.tencent.mm
 * before each test, reads a request back from the next started activity, and answers by starting
 * the game's .wxapi activity, whose report is then read from ShadowLog with last. setUp stores the
 * app id and the request state that login answers are compared against.
 */
package com.mivitra.xianjing.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.unity.upass.WeChatSDK;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    private Activity game;
    private WeChatApp wechat;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        wechat = new WeChatApp();
        WeChatSDK.setWechatAPPID("wxapp01");
        WeChatSDK.setReqState("state-1");
    }

    /**
     * Returns null rather than text when nothing was logged, so a missing report fails the
     * assertEquals.
     */
    private static String last(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void isWechatInstalledFollowsTheWeChatApp() {
        assertTrue(WeChatBridge.IsWechatInstalled(game));
        // Removing com.tencent.mm from the package manager is enough to turn the check false.
        shadowOf(game.getPackageManager()).deletePackage(WeChatApp.PACKAGE);
        assertFalse(WeChatBridge.IsWechatInstalled(game));
    }

    @Test
    public void bridgeSendsPayReqWithFixedPackage() throws Exception {
        // The fourth argument is dropped: the request carries Sign=WXPay instead.
        WeChatBridge.WeChatPayReq(game, "wxapp01", "partner", "prepay", "ignored", "nonce", "123", "sign", "Lobby", "OnPay");
        PayReq req = wechat.takePayReq();
        assertEquals("wxapp01 partner prepay Sign=WXPay nonce 123 sign",
                String.join(" ", req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
        // WeChatApp's default answer, ERR_USER_CANCEL, is reported to Lobby.OnPay as cancel.
        wechat.answerPay(req);
        assertEquals("Lobby.OnPay(cancel)", last("Unity"));
    }

    @Test
    public void weChatActivityRegistersAndSendsPayReqWithGivenPackage() throws Exception {
        WeChatActivity activity = Robolectric.buildActivity(WeChatActivity.class).setup().get();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Setting up WeChatActivity registers the app by broadcast; only the last broadcast is
        // checked.
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(activity.IsWechatInstalled());

        // This entry keeps the given package, Custom=1.
        activity.WeChatPayReq("wxapp01", "partner", "prepay", "Custom=1", "nonce", "123", "sign", "Shop", "OnPaid");
        PayReq req = wechat.takePayReq();
        assertEquals("wxapp01 prepay Custom=1", String.join(" ", req.appId, req.prepayId, req.packageValue));
        wechat.answerPay(req);
        assertEquals("Shop.OnPaid(cancel)", last("Unity"));
    }

    @Test
    public void payAnswerReachesUnityAndActivityFinishes() throws Exception {
        WeChatBridge.WeChatPayReq(game, "wxapp01", "partner", "prepay", "", "nonce", "123", "sign", "GameManager", "WXCallback");
        PayReq req = wechat.takePayReq();
        // Codes and Unity answers pair by index: ERR_OK gives success, ERR_COMM gives fail,
        // ERR_USER_CANCEL gives cancel.
        int[] codes = {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_USER_CANCEL};
        String[] answers = {"success", "fail", "cancel"};
        for (int i = 0; i < codes.length; i++) {
            wechat.setPayAnswer(codes[i]);
            // Each answer starts a new WXPayEntryActivity that finishes itself after forwarding,
            // so the same request can be answered again.
            assertTrue(wechat.answerPay(req).isFinishing());
            assertEquals("GameManager.WXCallback(" + answers[i] + ")", last("Unity"));
        }
        // showText logs its text under the WXPayEntryActivity tag.
        WXPayEntryActivity.showText("hello");
        assertEquals("hello", last("WXPayEntryActivity"));
    }

    @Test
    public void loginAnswerReachesUPassAndActivityFinishes() throws Exception {
        // With the state stored in setUp, the code is passed on as success.
        assertTrue(wechat.answerLogin(BaseResp.ErrCode.ERR_OK, "state-1", "code-1").isFinishing());
        assertEquals("success code-1", last("UPass"));
    }

    @Test
    public void loginAnswerWithAnotherStateDeniedOrCancelledIsAnError() throws Exception {
        // The state differs from state-1, so UPass gets error -1 and the code is not passed on.
        wechat.answerLogin(BaseResp.ErrCode.ERR_OK, "state-2", "code-1");
        assertEquals("error -1 resp state and request state doesn't match", last("UPass"));
        // Denied and cancelled answers carry no code and are reported with their own numbers, -4
        // and -2.
        wechat.answerLogin(BaseResp.ErrCode.ERR_AUTH_DENIED, "state-1", null);
        assertEquals("error -4 Authorization Denied", last("UPass"));
        wechat.answerLogin(BaseResp.ErrCode.ERR_USER_CANCEL, "state-1", null);
        assertEquals("error -2 Authorization Cancelled", last("UPass"));
    }
}
