/*
 * Entry activity that WeChat opens with payment results. onCreate and onNewIntent pass the intent
 * to an IWXAPI built from wxAPPID, and the SDK calls onResp. Pay responses become a "success",
 * "fail" or "cancel" string sent to Unity. GameObjectName and CallBackFuncName are static and
 * overwritten by WeChatActivity and WeChatBridge before each payment, so the result goes to the
 * most recent requester.
 */
package com.mivitra.xianjing.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

/**
 * Receives WeChat payment results and forwards them to the Unity object and method that the
 * payment named, "GameManager" and "WXCallback" until one does.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXPayEntryActivity";
    // wxAPPID
    public static String wxAPPID = "YOUR_WECHAT_APP_ID";

    public static String GameObjectName = "GameManager";
    public static String CallBackFuncName = "WXCallback";

    private IWXAPI api;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        api = WXAPIFactory.createWXAPI(this, wxAPPID);

        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        // The new intent is passed straight to the API; setIntent keeps getIntent in step.
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
        // Logs every response, including non-payment ones.
        Log.d(TAG, "onResp: 微信返回 code=" + resp.errCode);

        // 只处理支付结果
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
        // 0 -> success, -1 -> fail, anything else -> cancel
        UnityPlayer.UnitySendMessage(GameObjectName, CallBackFuncName, resp.errCode == BaseResp.ErrCode.ERR_OK ? "success" : (resp.errCode == BaseResp.ErrCode.ERR_COMM ? "fail" : "cancel"));
        // Only payment responses close the activity here.
        finish();
        }
	}

    private void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        Log.d(TAG, text);
    }

    /**
     * Only logs under TAG; nothing is shown to the user.
     */
    public static void showText(String text) {
        Log.d(TAG, text);
    }
}
