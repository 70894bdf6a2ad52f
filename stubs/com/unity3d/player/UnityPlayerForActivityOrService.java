/*
 * Stand-in for the game engine's player (not the engine): a FrameLayout holding the game
 * SurfaceView. While it runs it draws plain frames, every 16 ms, into the surface last given to
 * updateGLDisplay / displayChanged, or else into its own SurfaceView's surface.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayerForActivityOrService {
    private static final long FRAME_MS = 16;
    private final FrameLayout frameLayout;
    private final SurfaceView surfaceView;
    private final PlayerView view = new PlayerView();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = this::drawFrame;
    private Surface display;
    private boolean resumed, runWithoutFocus, destroyed;
    private int frames;

    /**
     * The events listener is ignored in this stub, unlike Unity, whose player calls it when the
     * player unloads or quits.
     */
    public UnityPlayerForActivityOrService(Activity activity, IUnityPlayerLifecycleEvents events) {
        frameLayout = new FrameLayout(activity);
        frameLayout.setBackgroundColor(Color.rgb(24, 48, 32));
        surfaceView = new SurfaceView(activity);
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public SurfaceView getSurfaceView() { return surfaceView; }
    public FrameLayout getFrameLayout() { return frameLayout; }
    PlayerView getView() { return view; }

    void updateGLDisplay(int index, Surface surface) { if (index == 0) display = surface; }

    public boolean displayChanged(int index, Surface surface) {
        if (index != 0 || (surface != null && !surface.isValid())) return false;
        display = surface;
        return true;
    }

    public void setRunWithoutFocus(boolean run) { runWithoutFocus = run; schedule(); }

    public void onStart() {}
    public void onStop() {}
    public void onResume() { resumed = true; schedule(); }
    public void onPause() { resumed = false; }
    public void windowFocusChanged(boolean hasFocus) { if (hasFocus) schedule(); }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacks(frame);
        display = null;
    }

    private boolean running() { return !destroyed && (resumed || runWithoutFocus); }

    private void schedule() {
        handler.removeCallbacks(frame);
        if (running()) handler.postDelayed(frame, FRAME_MS);
    }

    private void drawFrame() {
        if (!running()) return;
        Surface target = display != null ? display : surfaceView.getHolder().getSurface();
        if (target != null && target.isValid()) {
            try {
                Canvas canvas = target.lockCanvas(null);
                frames++;
                canvas.drawColor(Color.rgb(24, 48 + frames % 64, 32));
                target.unlockCanvasAndPost(canvas);
            } catch (RuntimeException surfaceGone) {
                // The surface went away between frames; the next one draws again.
            }
        }
        handler.postDelayed(frame, FRAME_MS);
    }

    /** The engine's view; c is never null. */
    static final class PlayerView {
        final DisplayHolder c = new DisplayHolder();
    }

    /** The display's leftover view (b), if any. */
    static final class DisplayHolder {
        View b;
    }
}
