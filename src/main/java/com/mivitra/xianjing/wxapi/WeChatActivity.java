/*
 * Activity that sets up a WeChat API instance and sends payment requests built from fields
 * supplied by its caller. onCreate sets APP_ID and runs WechatInit, which creates and registers
 * the IWXAPI once. IsWechatInstalled initializes lazily. WeChatPayReq stores the Unity target in
 * WXPayEntryActivity's statics so the result activity can call back.
 */
package com.mivitra.xianjing.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatActivity extends Activity {
    // wxAPPID
    public static String APP_ID;

    private IWXAPI wxAPI = null;

    /**
     * Reused across calls; each WeChatPayReq overwrites all seven fields it sends.
     */
    private PayReq req = new PayReq();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APP_ID = "YOUR_WECHAT_APP_ID";
        WechatInit(APP_ID);
    }

    public void WechatInit(String appId) {
        APP_ID = appId;
        // A later call with another appId updates APP_ID but keeps the API registered with the
        // first id.
        if(wxAPI == null){
            wxAPI = WXAPIFactory.createWXAPI(this, appId);
            wxAPI.registerApp(appId);
        }
    }

    /**
     * 查看是否安装微信客户端
     */
    public  boolean IsWechatInstalled() {
        if(wxAPI == null){
            WechatInit(APP_ID);
        }
        return wxAPI.isWXAppInstalled();
    }

    // 拉取微信客户端进行支付
    public void WeChatPayReq(String appId, String partnerId, String prepayId, String packageValue, String nonceStr, String timeStamp, String sign, String GameObjectName, String CallBackFuncName) {
        WXPayEntryActivity.GameObjectName = GameObjectName;
        WXPayEntryActivity.CallBackFuncName = CallBackFuncName;

        req.appId = appId;
        req.partnerId = partnerId;    //商户号
        req.prepayId = prepayId;// 预支付交易会话ID
        req.packageValue = packageValue;   //扩展字段
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;// 签名
        // Needs wxAPI, which onCreate creates, so this must run after onCreate.
        wxAPI.sendReq(req);
    }
}
