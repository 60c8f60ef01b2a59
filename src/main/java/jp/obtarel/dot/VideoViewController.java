package jp.obtarel.dot;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.sphybrid.utils.Log;

/**
 * Plays the page's videos (from the assets or from a cached file) in a surface laid over the
 * game page and under the Cocos2d-x view. The page pauses and resumes it by command; the
 * activity's pause/resume pause it and play it on, unless the page had paused it itself.
 */
public class VideoViewController implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private final static String TAG = "VideoViewController";

    public enum State {
        STOPPED,
        PLAYING,
        PAUSED
    }

    private final Activity activity;
    private final ViewGroup parentView;
    private final ViewGroup.LayoutParams layoutParams;
    private final View.OnTouchListener touchListener;

    private SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    // Read by the download progress timer thread.
    private volatile State state = State.STOPPED;
    private boolean prepared;
    // True while paused by pause() (the activity), so only replay() plays it on.
    private boolean pausedBySystem;
    private int startPosition;
    private float volume = 1.0f;
    private Runnable onCompletion;

    /**
     * @param touchListener gets the touches on the video; null leaves them to the views below
     */
    public VideoViewController(Activity activity, ViewGroup parentView, ViewGroup.LayoutParams layoutParams,
                               View.OnTouchListener touchListener) {
        this.activity = activity;
        this.parentView = parentView;
        this.layoutParams = layoutParams;
        this.touchListener = touchListener;
    }

    public State getVideoState() {
        return state;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Plays a video, stopping the one playing.
     *
     * @param path an asset path, or a file path when fromCache
     * @param startPosition where to start, in milliseconds
     * @param onCompletion run when the video ends or cannot be played (not after stop())
     */
    public void playFromWebView(String path, boolean fromCache, int startPosition, Runnable onCompletion) {
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            if (fromCache) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor afd = activity.getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setVolume(volume, volume);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path + ": " + e);
            player.release();
            if (onCompletion != null) {
                onCompletion.run();
            }
            return;
        }
        mediaPlayer = player;
        this.onCompletion = onCompletion;
        this.startPosition = startPosition;
        state = State.PLAYING;

        surfaceView = new SurfaceView(activity);
        // Over the page's window, under the Cocos2d-x surface that is on top.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().addCallback(this);
        if (touchListener != null) {
            surfaceView.setOnTouchListener(touchListener);
        }
        parentView.addView(surfaceView, layoutParams);
    }

    /**
     * Stops and removes the video. The completion is not run.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surfaceView != null) {
            surfaceView.getHolder().removeCallback(this);
            parentView.removeView(surfaceView);
            surfaceView = null;
        }
        onCompletion = null;
        prepared = false;
        pausedBySystem = false;
        state = State.STOPPED;
    }

    /**
     * Pauses for the activity going to the background.
     */
    public void pause() {
        if (state == State.PLAYING) {
            pauseInternal();
            pausedBySystem = true;
        }
    }

    /**
     * Plays on after pause(); a video the page paused stays paused.
     */
    public void replay() {
        if (state == State.PAUSED && pausedBySystem) {
            resumeInternal();
        }
    }

    public void pauseFromWebview() {
        if (state == State.PLAYING) {
            pauseInternal();
        }
        pausedBySystem = false;
    }

    public void replayFromWebview() {
        if (state == State.PAUSED) {
            resumeInternal();
        }
    }

    private void pauseInternal() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        state = State.PAUSED;
    }

    private void resumeInternal() {
        pausedBySystem = false;
        state = State.PLAYING;
        if (prepared) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (state == State.PLAYING) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        Runnable completion = onCompletion;
        stop();
        if (completion != null) {
            completion.run();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "video error " + what + "/" + extra);
        onCompletion(mp);
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
