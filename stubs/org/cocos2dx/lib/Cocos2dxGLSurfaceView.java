// Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView: the GL view base. No EGL context is
// made here; the view keeps its own "GL thread" (a HandlerThread) where queued events and the
// renderer's frames run, and its onPause/onResume pause and resume the renderer.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    private final Handler mGLHandler;
    private Cocos2dxRenderer mRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        HandlerThread glThread = new HandlerThread("GLThread");
        glThread.start();
        mGLHandler = new Handler(glThread.getLooper());
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mRenderer = renderer;
        renderer.attach(mGLHandler);
    }

    public Cocos2dxRenderer getCocos2dxRenderer() {
        return mRenderer;
    }

    @Override
    public void queueEvent(Runnable r) {
        mGLHandler.post(r);
    }

    @Override
    public void onPause() {
        if (mRenderer != null) {
            mRenderer.handleOnPause();
        }
    }

    @Override
    public void onResume() {
        if (mRenderer != null) {
            mRenderer.handleOnResume();
        }
    }
}
