/*
 * Starts two third-party SDK initialisations once and tells waiting callers when both have
 * settled. init() marks both statuses Initializing, starts each SDK's async init and schedules a
 * checker on a private background thread, while the SDK callbacks write the two status fields
 * under mLock. The checker polls the combined state every CHECK_INTERVAL milliseconds; once it is
 * Success or Failure, it posts a flush of the queued callbacks to the main thread. ensureInit
 * either answers at once from the settled state or queues its callback for that flush.
 */
package com.xiaomi;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.alibaba.nb.android.trade.AliTradeSDK;
import com.alibaba.nb.android.trade.callback.AliTradeInitCallback;
import com.kepler.jd.Listener.AsyncInitListener;
import com.kepler.jd.login.KeplerApiManager;

import java.util.Vector;

/**
 * 对已加入的SDK进行集中的管理，确保使用SDK前一定要进行初始化
 * 使用单例模式，一次初始化
 */
public class SDKManager {

    private static final String TAG = "SDKManager";

    /**
     * Background thread whose looper runs mCheckRunnable; it is started in the constructor and the
     * shown code never stops it.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Handler mMainHandler;

    private static SDKManager sInstance;
    private Context mContext;
    /**
     * Per-SDK statuses, written by the SDK callbacks and read through getState(); every access
     * holds mLock.
     */
    private State mTaobaoStatus = State.Default;
    private State mJdStatus = State.Default;

    /**
     * 线程检测状态的时间间隔
     */
    private static final long CHECK_INTERVAL = 100;

    private enum State {
        Default, // 默认状态
        Initializing, // 正在初始化
        Failure, // 初始化失败
        Success, // 初始化成功
    }

    /**
     * Callbacks waiting for the state to settle. Both ensureInit and the flush synchronize on this
     * Vector itself.
     */
    private Vector<OnInitCallback> mListeners = new Vector<>();

    private final Object mLock = new Object();
    /**
     * Runs on mHandlerThread and re-posts itself until the combined state settles, then reports
     * that result.
     */
    private Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (getState() != State.Success && getState() != State.Failure) {
                // 未初始化完成，继续等待
                mHandler.postDelayed(this, CHECK_INTERVAL);
            } else {
                // Drops any other pending posts on the background handler, so no further check
                // runs once the state has settled.
                mHandler.removeCallbacksAndMessages(null);
                if (getState() == State.Success) {
                    // 初始化成功
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mListeners) {
                                // Walks from the last index down, so removing index i never shifts
                                // entries not yet visited. Callbacks therefore fire in reverse
                                // order of registration, each once, and the queue ends empty.
                                for (int i = mListeners.size() - 1; i >= 0; i--) {
                                    OnInitCallback cb = mListeners.get(i);
                                    cb.onSuccess();
                                    mListeners.remove(i);
                                }
                            }
                        }
                    });
                } else if (getState() == State.Failure) {
                    // 初始化失败
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mListeners) {
                                for (int i = mListeners.size() - 1; i >= 0; i--) {
                                    OnInitCallback cb = mListeners.get(i);
                                    cb.onFailure();
                                    mListeners.remove(i);
                                }
                            }
                        }
                    });
                }

            }
        }
    };

    /**
     * The handler thread is started here so mHandler has a looper before init() can post to it.
     */
    private SDKManager(Context context) {
        mContext = context;
        mHandlerThread = new HandlerThread(SDKManager.class.getSimpleName());
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取单例对象实例
     *
     * @param context 上下文，内部使用其Application Context
     */
    public static SDKManager getInstance(Context context) {
        // Double-checked creation: only the first caller's context is used, and later calls return
        // the same instance whatever context they pass.
        if (sInstance == null) {
            synchronized (SDKManager.class) {
                if (sInstance == null) {
                    sInstance = new SDKManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public State getState() {
        synchronized (mLock) {
            State state;
            // Combines the two statuses. Both Default gives Default and both Success gives
            // Success. Either Failure gives Failure, even while the other is still running.
            // Anything else is Initializing: for example, Success plus Initializing gives
            // Initializing, and Failure plus Initializing gives Failure.
            if (mTaobaoStatus == State.Default && mJdStatus == State.Default) {
                state = State.Default;
            } else if (mTaobaoStatus == State.Success && mJdStatus == State.Success) {
                state = State.Success;
            } else if (mTaobaoStatus == State.Failure || mJdStatus == State.Failure) {
                state = State.Failure;
            } else {
                state = State.Initializing;
            }
            return state;
        }
    }

    /**
     * 初始化集成到APP中的SDK，初始化成功方可使用
     */
    public void init() {
        // Any state other than Default means init() has already run, so a repeat call returns here
        // without restarting the SDKs or the checker.
        if (getState() != State.Default) {
            // SDK已经初始化过，不再重复初始化。
            return;
        }
        // Both statuses are set before either async init starts, so each SDK callback only moves
        // its own status on from Initializing.
        synchronized (mLock) {
            mTaobaoStatus = State.Initializing;
            mJdStatus = State.Initializing;
        }
        // 初始化阿里SDK
        AliTradeSDK.asyncInit(mContext, "YOUR_ALI_APP_KEY", new AliTradeInitCallback() {
            @Override
            public void onSuccess() {
                // The checker sees this change on its next poll, up to CHECK_INTERVAL later.
                Log.d(TAG, "AliTradeSDK onSuccess");
                synchronized (mLock) {
                    mTaobaoStatus = State.Success;
                }
            }

            @Override
            public void onFailure(int i, String s) {
                Log.d(TAG, "AliTradeSDK onFailure: " + s);
                synchronized (mLock) {
                    mTaobaoStatus = State.Failure;
                }
            }
        });

        // 初始化京东SDK
        KeplerApiManager.asyncInitSdk(mContext, "YOUR_JD_APP_KEY", "YOUR_JD_APP_SECRET", new AsyncInitListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "JdSDK onSuccess");
                synchronized (mLock) {
                    mJdStatus = State.Success;
                }
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "JdSDK onFailure");
                synchronized (mLock) {
                    mJdStatus = State.Failure;
                }
            }
        });

        // The first check runs after one interval; from then on the runnable reschedules itself.
        mHandler.postDelayed(mCheckRunnable, CHECK_INTERVAL);
    }

    /**
     * 调用其他SDK前，应调用这个方法以确保SDK已经初始化完成
     */
    public void ensureInit(OnInitCallback cb) {
        if (cb == null) {
            return;
        }
        // Once settled, the callback runs at once on the caller's thread. Otherwise it is queued,
        // including before init() is called, and runs later on the main thread. The lock keeps the
        // check and the add from falling between the state settling and the queue's flush.
        synchronized (mListeners) {
            if (getState() == State.Success) {
                cb.onSuccess();
            } else if (getState() == State.Failure) {
                cb.onFailure();
            } else {
                // 尚未初始化完成，把回调加入队列中
                mListeners.add(cb);
            }
        }
    }

    /**
     * Receives the settled result: onSuccess when both SDKs succeeded, onFailure when either
     * failed.
     */
    public interface OnInitCallback {
        void onSuccess();

        void onFailure();
    }
}
