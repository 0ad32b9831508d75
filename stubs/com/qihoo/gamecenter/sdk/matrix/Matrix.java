// Stand-in for the 360 game SDK (sign-in and billing): opens its screens and lets the person at them answer.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Matrix {
    public static final String UNPAID = "{\"error_code\":1,\"error_msg\":\"unpaid\"}";
    public static final List<HashMap<String, String>> events = new ArrayList<>();
    public static CPCallBackMgr.MatrixCallBack matrixCallBack;
    public static Boolean killAppTag;
    public static boolean destroyed;
    private static IDispatcherCallback screen;
    private static String payResult = UNPAID;

    public static void init(Activity activity, CPCallBackMgr.MatrixCallBack callBack) {
        matrixCallBack = callBack;
        callBack.execute(activity, 2091, "");
    }

    public static void setKillAppTag(boolean tag) {
        killAppTag = tag;
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        context.startActivity(intent);
        screen = callback;
        if (intent.getIntExtra("function_code", 0) == 1025) {
            answer(payResult);
        }
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        execute(context, intent, callback);
    }

    /** The person at the open 360 screen answers it. */
    public static void answer(String data) {
        screen.onFinished(data);
    }

    /** For tests only: the answer the next payments get instead of unpaid. */
    public static void setPayResult(String result) {
        payResult = result;
    }

    public static void statEventInfo(Context context, HashMap<String, String> eventParams) {
        events.add(eventParams);
    }

    public static void destroy(Context context) {
        destroyed = true;
    }
}
