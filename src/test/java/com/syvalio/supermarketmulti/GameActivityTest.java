/*
 * Robolectric smoke test that launches GameActivity with window focus. It checks that the game
 * view is laid out at a non-zero size and that AdContinuityPlayer sees the game in the foreground
 * and accepts an ad.
 */
package com.syvalio.supermarketmulti;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.syvalio.supermarketmulti.ads.AdContinuityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test public void launcherCreatesAndLaysOutThePlayer() {
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        // Path taken: content frame, then its first child (the game container), then that
        // container's first child, which must have been measured.
        ViewGroup frame = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(frame.getChildAt(0).getWidth() > 0 && frame.getChildAt(0).getHeight() > 0);
        assertTrue(AdContinuityPlayer.isGameForeground());
        // beginAd returns 0 when it refuses, so a non-zero token means the ad was accepted.
        assertNotEquals(0, AdContinuityPlayer.beginAd());
        // Runs the rest of the lifecycle so the activity ends destroyed.
        controller.pause().stop().destroy();
    }
}
