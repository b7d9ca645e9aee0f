/*
 * Stand-in for Unity's UPass login SDK (com.unity.upass.WeChatSDK), which is not served. It holds the
 * WeChat app id and the state of the login request that a caller sets, and logs the success code or
 * the error that it is handed, under the tag "UPass".
 */
package com.unity.upass;

import android.util.Log;

public class WeChatSDK {
    private static String appId;
    private static String reqState;

    public static void setWechatAPPID(String id) {
        appId = id;
    }

    public static String GetWechatAPPID() {
        return appId;
    }

    public static void setReqState(String state) {
        reqState = state;
    }

    public static String getReqState() {
        return reqState;
    }

    public static void invokeOnSuccess(String code) {
        Log.i("UPass", "success " + code);
    }

    public static void invokeOnError(int errCode, String message) {
        Log.i("UPass", "error " + errCode + " " + message);
    }
}
