/*
 * Hides the switch between a game SurfaceView and an ad by copying the surface's current pixels
 * into an ImageView laid over the content and into the window background. Both are removed once
 * the surface is back at its captured size and has drawn again. capture must come before
 * waitForGameFrame, and clear undoes everything. The generation counter is shared state: each
 * clear or timeout bumps it, and every posted callback compares the token it captured, so stale
 * PixelCopy results and probes after a new capture or clear do nothing.
 */
package com.syvalio.supermarketmulti.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

final class AdReturnFrame {
    private final Activity activity;
    private final Handler ui;
    private ImageView cover;
    private Drawable originalBackground;
    private BitmapDrawable frameBackground;
    /**
     * sourceWidth and sourceHeight hold the view size at capture; originalRotation holds the
     * window's rotation animation so clear can restore it.
     */
    private int originalRotation,sourceWidth,sourceHeight,generation;

    AdReturnFrame(Activity activity,Handler ui) {this.activity=activity;this.ui=ui;}

    void capture(SurfaceView view,ViewGroup root,Runnable visible,Runnable skipped) {
        clear();
        if (view.getWidth()<=0||view.getHeight()<=0) {skipped.run();return;}
        sourceWidth=view.getWidth();sourceHeight=view.getHeight();
        // Width is capped at 720 and height scaled to keep the aspect ratio: a 1080x2400 view
        // copies into 720x1600. Math.max keeps a very wide view at least 1 pixel high.
        int token=generation,width=Math.min(720,view.getWidth());
        // If PixelCopy has not answered within a second, bumping generation makes its late result
        // a no-op, and the caller is told the capture was skipped.
        Runnable timeout=()-> {if (token==generation){generation++;skipped.run();}};
        ui.postDelayed(timeout,1_000L);
        Bitmap bitmap=Bitmap.createBitmap(width,Math.max(1,view.getHeight()*width/view.getWidth()),Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(view,bitmap,result-> {
                if (token!=generation) return;
                ui.removeCallbacks(timeout);
                // A failed copy or a surface that became invalid leaves nothing on screen and
                // reports skipped.
                if (result!=PixelCopy.SUCCESS||!view.getHolder().getSurface().isValid()) {skipped.run();return;}
                cover=new ImageView(activity);
                cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                cover.setScaleType(ImageView.ScaleType.FIT_XY);
                cover.setImageBitmap(bitmap);
                ViewGroup content=activity.findViewById(android.R.id.content);
                (content==null?root:content).addView(cover,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                Window window=activity.getWindow();
                // Saved so clear can put the window's own background back.
                originalBackground=window.getDecorView().getBackground();
                frameBackground=new BitmapDrawable(activity.getResources(),bitmap);
                frameBackground.setGravity(android.view.Gravity.FILL);
                window.setBackgroundDrawable(frameBackground);
                WindowManager.LayoutParams attributes=window.getAttributes();
                originalRotation=attributes.rotationAnimation;
                // Jump-cut makes a rotation switch instantly instead of animating while the still
                // frame is shown.
                attributes.rotationAnimation=WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
                window.setAttributes(attributes);
                visible.run();
            },ui);
        } catch (IllegalArgumentException ignored) {
            // PixelCopy.request can reject the view with IllegalArgumentException, for example
            // when its surface is not valid; the timeout is cancelled so skipped runs once.
            ui.removeCallbacks(timeout);
            skipped.run();
        }
    }

    void waitForGameFrame(SurfaceView view) {
        if (cover==null) return;
        int token=generation;
        // Whatever the probe finds, the cover is removed after 700 ms unless a newer generation
        // has already taken over.
        ui.postDelayed(()-> {if (token==generation) clear();},700L);
        // A 1x1 bitmap is enough because only the success of the copy is checked, not its pixels.
        probe(view,token,Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888));
    }
    // Polls until the surface is back at its captured size and has produced a frame.
    private void probe(SurfaceView view,int token,Bitmap bitmap) {
        if (token!=generation) return;
        if (!atGameSize(view)) {
            ui.postDelayed(()->probe(view,token,bitmap),32L);
            return;
        }
        try {
            PixelCopy.request(view,bitmap,result-> {
                if (token!=generation) return;
                // After a good copy it waits two animation frames and checks the size again, so
                // the cover is not lifted during a resize still in progress; any mismatch restarts
                // polling.
                if (result==PixelCopy.SUCCESS&&atGameSize(view)) view.postOnAnimation(()->view.postOnAnimation(()-> {
                    if (token!=generation) return;
                    if (atGameSize(view)) clear();else probe(view,token,bitmap);
                }));
                else ui.postDelayed(()->probe(view,token,bitmap),32L);
            },ui);
        } catch (IllegalArgumentException ignored) {ui.postDelayed(()->probe(view,token,bitmap),32L);}
    }
    private boolean atGameSize(SurfaceView view) {
        return view.getWidth()==sourceWidth&&view.getHeight()==sourceHeight&&
            view.getHolder().getSurfaceFrame().width()==sourceWidth&&
            view.getHolder().getSurfaceFrame().height()==sourceHeight&&
            activity.hasWindowFocus();
    }
    void clear() {
        generation++;
        if (frameBackground!=null) {
            Window window=activity.getWindow();
            // The background is restored only if it is still this frame drawable, which leaves any
            // background set in the meantime in place; the rotation animation below follows the
            // same rule.
            if (window.getDecorView().getBackground()==frameBackground) window.setBackgroundDrawable(originalBackground);
            originalBackground=null;frameBackground=null;
            WindowManager.LayoutParams attributes=window.getAttributes();
            if (attributes.rotationAnimation==WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT) {
                attributes.rotationAnimation=originalRotation;
                window.setAttributes(attributes);
            }
        }
        if (cover!=null) {
            if (cover.getParent() instanceof ViewGroup) ((ViewGroup)cover.getParent()).removeView(cover);
            // Clearing the drawable and nulling cover make repeated clear calls harmless.
            cover.setImageDrawable(null);cover=null;
        }
    }
}
