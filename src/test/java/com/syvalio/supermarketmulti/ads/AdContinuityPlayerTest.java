/*
 * Drives AdContinuityPlayer through a real GameActivity, with ShadowReaderSurfaceView giving the
 * game surface an ImageReader to draw into. A new activity is set up before each test and
 * destroyed after it. The tests follow each ad token through adState. It starts at 0, reaches 1
 * once the ad is ready and 2 once the ad has ended. A close made while the game is paused shows 3
 * until the game resumes. A protected ad, begun with beginAd(true), reaches 1 only after
 * HostAdRoomService has entered the foreground.
 */
package com.syvalio.supermarketmulti.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.syvalio.supermarketmulti.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Offscreen rendering during an ad and the room foreground service, driven through GameActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderSurfaceView.class)
public class AdContinuityPlayerTest {
    /**
     * Rebuilt before every test, so each test starts with a laid-out, focused game activity.
     */
    private ActivityController<GameActivity> game;

    /**
     * Gives the window focus in addition to running setup. GameActivityTest asserts that this
     * state makes the game count as foreground.
     */
    @Before public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
    }

    /**
     * Only the activity is destroyed here. AdContinuityPlayer's static state is not reset by this
     * method.
     */
    @After public void closeGame() { game.destroy(); }

    /** Pumps the main looper in 20 ms steps with short sleeps, since the image drain thread is real. */
    static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 300 steps, which is 6 s of looper time plus about 1.5 s of real
        // sleep.
        for (int step = 0; step < 300 && !done.getAsBoolean(); step++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a condition that never became true fails here
        // instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Begins a protected ad and waits until it asks for the room service, which is not started yet. */
    private static ServiceController<HostAdRoomService> roomServiceFor(int token) throws InterruptedException {
        // A zero token means beginAd refused the ad, so no service request would follow.
        assertNotEquals(0, token);
        // The shadow only records the start request; it does not create the service.
        pumpUntil(() -> shadowOf(app()).peekNextStartedService() != null);
        // getNextStartedService removes the intent from the shadow's queue, unlike the peek above.
        Intent room = shadowOf(app()).getNextStartedService();
        assertEquals(HostAdRoomService.class.getName(), room.getComponent().getClassName());
        // State 0 shows that a protected ad is not ready while its room service has only been
        // requested.
        assertEquals(0, AdContinuityPlayer.adState(token));
        // Only onCreate runs here. The caller decides when onStartCommand follows, which lets a
        // test make startForeground throw first.
        return Robolectric.buildService(HostAdRoomService.class, room).create();
    }

    private static int readyProtectedAd() throws InterruptedException {
        // true asks for a protected ad, which has to wait for the room service.
        int token = AdContinuityPlayer.beginAd(true);
        // Delivers onStartCommand with flags 0 and startId 1, then returns the service instance so
        // it can be inspected.
        HostAdRoomService room = roomServiceFor(token).startCommand(0, 1).get();
        // The service must be in the foreground with the special-use type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, room.getForegroundServiceType());
        // Only after the service has run does the ad move to state 1.
        assertEquals(1, AdContinuityPlayer.adState(token));
        return token;
    }

    @Test public void protectedAdBecomesReadyOnlyOnceTheRoomServiceRuns() throws Exception {
        // All of the checks are in readyProtectedAd.
        readyProtectedAd();
    }

    @Test public void endAdStopsTheRoomServiceAndRefocusesTheGameSurface() throws Exception {
        int token = readyProtectedAd();
        ViewGroup content = game.get().findViewById(android.R.id.content);
        // The game SurfaceView is the first child of the content frame's first child.
        SurfaceView surface = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // A focusable overlay takes focus away from the game surface, as happens while an ad is
        // shown.
        View overlay = new View(game.get());
        overlay.setFocusable(true);
        content.addView(overlay);
        assertTrue(overlay.requestFocus());
        assertFalse(surface.isFocused());

        // Ending the ad must stop the room service and return focus to the game surface, not to
        // the overlay that held it last.
        AdContinuityPlayer.endAd(token);
        // The end completes asynchronously, so the test pumps until state 2.
        pumpUntil(() -> AdContinuityPlayer.adState(token) == 2);
        // The shadow's stopped-service queue shows that stopService was called for the room
        // service.
        Intent stopped = shadowOf(app()).getNextStoppedService();
        assertEquals(HostAdRoomService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(surface.isFocused());
    }

    @Test public void secondBeginWhileAnAdIsLiveIsRefused() throws Exception {
        // An unprotected ad needs no room service.
        int token = AdContinuityPlayer.beginAd();
        assertNotEquals(0, token);
        // While the first ad is live, even a protected begin is refused with 0.
        assertEquals(0, AdContinuityPlayer.beginAd(true));
        // The refused begin leaves the first ad untouched; it still becomes ready.
        pumpUntil(() -> AdContinuityPlayer.adState(token) == 1);
    }

    @Test public void roomServiceThatCannotStartReleasesTheAd() throws Exception {
        int token = AdContinuityPlayer.beginAd(true);
        ServiceController<HostAdRoomService> room = roomServiceFor(token);
        // Makes startForeground throw the exception Android raises when a foreground start is not
        // allowed.
        shadowOf(room.get()).setThrowInStartForeground(
                new ForegroundServiceStartNotAllowedException("not allowed"));
        room.startCommand(0, 1);
        // The failure is handled inside startCommand itself. The ad reaches state 2 without any
        // looper pumping.
        assertEquals(2, AdContinuityPlayer.adState(token));
        // The service stops itself instead of staying up without a foreground notification.
        assertTrue(shadowOf(room.get()).isStoppedBySelf());
        // Once the failed ad is released, a new begin is accepted again.
        assertNotEquals(0, AdContinuityPlayer.beginAd());
    }

    @Test public void closeWhilePausedCompletesOnResume() throws Exception {
        int token = AdContinuityPlayer.beginAd();
        // Waits until the unprotected ad is ready before pausing the game.
        pumpUntil(() -> AdContinuityPlayer.adState(token) == 1);
        game.pause();
        AdContinuityPlayer.endAd(token);
        // 100 ms of idling shows that the close does not complete while the activity is paused;
        // the ad stays in state 3.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(3, AdContinuityPlayer.adState(token));
        game.resume();
        // Resuming finishes the pending close at once, reaching state 2 with no further pumping.
        assertEquals(2, AdContinuityPlayer.adState(token));
    }

    @Test public void readyProtectedAdPastItsLimitReportsRoomTimeoutOnce() throws Exception {
        int token = readyProtectedAd();
        // No timeout is reported before the limit is reached.
        assertFalse(AdContinuityPlayer.consumeRoomTimeout());
        // Moves the shadow clock forward 300 s, which this test expects to be past a ready
        // protected ad's limit.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        // Runs the looper tasks that are now due, including the player's timeout check.
        ShadowLooper.idleMainLooper();
        assertEquals(2, AdContinuityPlayer.adState(token));
        // consumeRoomTimeout reports the timeout once and clears it, so the next call returns
        // false.
        assertTrue(AdContinuityPlayer.consumeRoomTimeout());
        assertFalse(AdContinuityPlayer.consumeRoomTimeout());
    }
}
