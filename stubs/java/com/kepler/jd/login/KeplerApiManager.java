/*
 * Stand-in for the JD (Kepler) SDK, a shopping service this project cannot reach.
 * asyncInitSdk reports success from another thread; openWebViewPage logs the page request it
 * is given, and refuses one longer than its buffer. Only a test's own call may make init fail.
 */
package com.kepler.jd.login;

import android.content.Context;
import android.util.Log;

import com.kepler.jd.Listener.AsyncInitListener;
import com.kepler.jd.sdk.exception.KeplerBufferOverflowException;

public class KeplerApiManager {
    private static final int BUFFER_SIZE = 2048;
    private static volatile boolean sInitFails;

    /** For tests only: makes the next asyncInitSdk calls fail. */
    public static void setInitFailsForTest(boolean fails) {
        sInitFails = fails;
    }

    public static void asyncInitSdk(Context context, String appKey, String appSecret, final AsyncInitListener listener) {
        final boolean fails = sInitFails;
        new Thread(() -> {
            if (fails) {
                listener.onFailure();
            } else {
                listener.onSuccess();
            }
        }).start();
    }

    public static WebViewService getWebViewService() {
        return new WebViewService();
    }

    public static class WebViewService {
        public void openWebViewPage(String json) throws KeplerBufferOverflowException {
            if (json.length() > BUFFER_SIZE) {
                throw new KeplerBufferOverflowException("page request over " + BUFFER_SIZE + " chars");
            }
            Log.i("Kepler", "openWebViewPage " + json);
        }
    }
}
