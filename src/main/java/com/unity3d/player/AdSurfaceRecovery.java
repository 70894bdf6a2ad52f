/*
 * Call prime before showing an ad and rebind afterwards; both call updateGLDisplay with display
 * index 0, and rebind reports through its return value whether rendering actually moved back.
 */
package com.unity3d.player;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * Points Unity's GL display at an ad surface and later back at the player's
 * own SurfaceView, removing the leftover ad view from the frame layout.
 */
public final class AdSurfaceRecovery
{
    private AdSurfaceRecovery() {}

    public static void prime(UnityPlayerForActivityOrService player, Surface surface)
    {
        // Rejects a null or invalid surface before touching the display.
        if (surface == null || !surface.isValid())
            throw new IllegalArgumentException("Invalid ad surface");
        player.updateGLDisplay(0, surface);
    }

    public static boolean rebind(UnityPlayerForActivityOrService player, boolean restoreFocus)
    {
        SurfaceView surfaceView = player.getSurfaceView();
        SurfaceHolder holder = surfaceView.getHolder();
        Surface cachedSurface = holder.getSurface();
        // Returning false here leaves the GL display and view tree untouched, so the caller can
        // retry once the holder has a valid surface.
        if (cachedSurface == null || !cachedSurface.isValid())
            return false;

        player.updateGLDisplay(0, cachedSurface);

        View adView = player.getView().c.b;
        // Removes the view only when it is a direct child of the player's frame layout.
        if (adView != null && adView.getParent() == player.getFrameLayout())
            player.getFrameLayout().removeView(adView);

        if (restoreFocus)
        {
            surfaceView.requestFocus();
            player.windowFocusChanged(true);
        }

        return true;
    }
}
