// Stand-in for the Cocos2d-x engine's Cocos2dxRenderer: the frame loop of the GL view. There is no
// GL drawing here; a frame clock (real time, one frame per animation interval) runs each frame on
// the view's GL thread while the view is resumed, and a frame only drives the web-view timer, which
// calls OnTimerCallback.onTimeOut once the web-view interval has passed. Pauses are counted so that
// each one needs its own resume. As in the engine, one renderer is live: the last one attached.
package org.cocos2dx.lib;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class Cocos2dxRenderer {

    public interface OnTimerCallback {
        void onTimeOut();
    }

    private static volatile double sAnimationInterval = 1.0 / 60.0;
    private static volatile long sWebViewInterval = 0;
    private static volatile OnTimerCallback sWebViewCallback = null;
    private static volatile Cocos2dxRenderer sLiveRenderer = null;

    private final boolean mInternalBuild;
    private Handler mGLHandler = null;
    private int mHandlePauseCount = 0;
    private long mLastWebViewTime = 0;
    private final AtomicBoolean mFramePending = new AtomicBoolean(false);

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            mFramePending.set(false);
            onDrawFrame();
        }
    };

    public Cocos2dxRenderer(boolean internalBuild) {
        mInternalBuild = internalBuild;
    }

    public static void setAnimationInterval(double interval) {
        sAnimationInterval = interval;
    }

    public static void setWebViewInterval(long intervalMillis) {
        sWebViewInterval = intervalMillis;
    }

    public static void setWebViewCallback(OnTimerCallback callback) {
        sWebViewCallback = callback;
    }

    public synchronized int getHandlePauseCount() {
        return mHandlePauseCount;
    }

    // Called by Cocos2dxGLSurfaceView: the frames run on its GL thread.
    void attach(Handler glHandler) {
        synchronized (this) {
            mGLHandler = glHandler;
            mLastWebViewTime = now();
        }
        sLiveRenderer = this;
        Thread clock = new Thread(new Runnable() {
            @Override
            public void run() {
                while (sLiveRenderer == Cocos2dxRenderer.this) {
                    try {
                        Thread.sleep(Math.max(1, (long) (sAnimationInterval * 1000)));
                    } catch (InterruptedException e) {
                        return;
                    }
                    requestFrame();
                }
            }
        }, "Cocos2dxFrameClock");
        clock.setDaemon(true);
        clock.start();
    }

    synchronized void handleOnPause() {
        mHandlePauseCount++;
    }

    synchronized void handleOnResume() {
        if (mHandlePauseCount > 0) {
            mHandlePauseCount--;
        }
    }

    private synchronized void requestFrame() {
        if (mHandlePauseCount == 0 && mFramePending.compareAndSet(false, true)) {
            mGLHandler.post(mFrame);
        }
    }

    private void onDrawFrame() {
        long now = now();
        OnTimerCallback callback = sWebViewCallback;
        if (callback != null && sWebViewInterval > 0 && now - mLastWebViewTime >= sWebViewInterval) {
            mLastWebViewTime = now;
            callback.onTimeOut();
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000;
    }
}
