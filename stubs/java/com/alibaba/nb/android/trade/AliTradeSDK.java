/*
 * Stand-in for the Taobao trade SDK, a sign-in and payment service this project cannot reach.
 * asyncInit reports success from another thread; show() logs the page it is given and answers
 * unpaid on the main thread. Only a test's own call may make init fail or show() report paid.
 */
package com.alibaba.nb.android.trade;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.nb.android.trade.callback.AliTradeInitCallback;
import com.alibaba.nb.android.trade.callback.AliTradeProcessCallback;
import com.alibaba.nb.android.trade.model.AliTradeResult;
import com.alibaba.nb.android.trade.model.AliTradeShowParams;
import com.alibaba.nb.android.trade.uibridge.AliTradePage;
import com.alibaba.nb.android.trade.uibridge.IAliTradeService;
import com.alibaba.sdk.android.ResultCode;

import java.util.Map;

public class AliTradeSDK {
    private static final String TAG = "AliTradeSDK";
    private static volatile boolean sInitFails;
    private static volatile AliTradeResult sPaidResult;

    /** For tests only: makes the next asyncInit calls fail. */
    public static void setInitFailsForTest(boolean fails) {
        sInitFails = fails;
    }

    /** For tests only: makes show() report this paid result; null answers unpaid again. */
    public static void setPaidResultForTest(AliTradeResult result) {
        sPaidResult = result;
    }

    public static void asyncInit(Context context, String appKey, final AliTradeInitCallback callback) {
        final boolean fails = sInitFails;
        new Thread(() -> {
            if (fails) {
                callback.onFailure(-1, "init failed");
            } else {
                callback.onSuccess();
            }
        }).start();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) new TradeService();
    }

    private static class TradeService implements IAliTradeService {
        @Override
        public void show(Activity activity, AliTradePage page, AliTradeShowParams showParams, Object taokeParams,
                         Map<String, String> exParams, final AliTradeProcessCallback callback) {
            Log.i(TAG, "show " + page.getUrl() + " openType=" + showParams.getOpenType() + " params=" + exParams);
            final AliTradeResult paid = sPaidResult;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (paid != null) {
                    callback.onTradeSuccess(paid);
                } else {
                    callback.onFailure(ResultCode.UNPAID.code, ResultCode.UNPAID.message);
                }
            });
        }
    }
}
