/*
 * Receives WeChat login results through the WeChat open SDK and passes them to WeChatSDK
 * callbacks. onCreate builds an IWXAPI with WeChatSDK's app id and hands it the launching intent,
 * and onNewIntent does the same when the activity is reused. The SDK then calls onResp, which
 * handles auth responses and always finishes the activity.
 */
package com.mivitra.xianjing.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity.upass.WeChatSDK;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate; onNewIntent relies on it already existing.
     */
    private IWXAPI wxAPI;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //获取IWXAPI实例
        wxAPI = WXAPIFactory.createWXAPI(this, WeChatSDK.GetWechatAPPID());

        //接收微信来的请求
        wxAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent for handleIntent below.
        setIntent(intent);
        wxAPI.handleIntent(getIntent(), this);
    }
    
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only auth responses are handled; other types just close the activity.
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
            onSendAuthResp(resp);
        }
        finish();
    }

    public void onSendAuthResp(BaseResp resp) {
        int err = resp.errCode;
        if(resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // The state must equal the one WeChatSDK sent with the request; a mismatch reports
            // ERR_COMM and skips the switch.
            if(!WeChatSDK.getReqState().equals(authResp.state)) {
                WeChatSDK.invokeOnError(BaseResp.ErrCode.ERR_COMM, "resp state and request state doesn't match");
                return;
            }
        }
        // Only these three codes are reported; any other errCode reaches no WeChatSDK callback.
        switch (err) { 
            case BaseResp.ErrCode.ERR_OK: {
                // The auth code from WeChat is passed on as the success value.
                WeChatSDK.invokeOnSuccess(((SendAuth.Resp) resp).code);
            } break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED: {
                WeChatSDK.invokeOnError(err, "Authorization Denied");
            } break;
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                WeChatSDK.invokeOnError(err, "Authorization Cancelled");
            } break;
        }
    }
}
