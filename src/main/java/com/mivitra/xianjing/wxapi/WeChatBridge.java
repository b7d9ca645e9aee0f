/*
 * Static helpers that send WeChat payment requests from any Activity. Each pay call builds and
 * registers a fresh shared IWXAPI for the given appId and stores the Unity callback target for
 * WXPayEntryActivity. IsWechatInstalled reuses that API and builds one only when no pay call has
 * run yet.
 */
package com.mivitra.xianjing.wxapi;

import android.app.Activity;
import android.util.Log;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatBridge {
    /**
     * Static and shared; replaced on every pay call.
     */
    private static IWXAPI wxAPI; 

    public static void WeChatPayReq(Activity context, String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign, String gameObjectName, String callBackFuncName) {
        // Kept for the payment result activity.
        WXPayEntryActivity.GameObjectName = gameObjectName;
        WXPayEntryActivity.CallBackFuncName = callBackFuncName;
        // The application context is used, so the API does not keep the activity alive.
        wxAPI = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId);
        wxAPI.registerApp(appId);
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;    //商户号
        req.prepayId = prepayId;// 预支付交易会话ID
        req.packageValue = "Sign=WXPay";   //扩展字段，这里固定填  Sign=WXPay
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;// 签名
        // Logs the boolean from sendReq, which tells whether the request was handed to WeChat.
        Log.d("WeChatBridge", "sendReq: " + wxAPI.sendReq(req));
    }

    public static boolean IsWechatInstalled(Activity context) {
        if(wxAPI == null){
            Log.w("WeChatBridge", "wxAPI not init yet, create temp instance");
            wxAPI = WXAPIFactory.createWXAPI(context.getApplicationContext(), "yourAppId", false);
        }
        return wxAPI.isWXAppInstalled();
    }
}
