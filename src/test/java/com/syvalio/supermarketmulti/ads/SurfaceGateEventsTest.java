/*
 * Tests AdContinuityPlayer's surface-gate telemetry, with ShadowReaderSurfaceView supplying reader
 * surfaces. Two ads are ended after their offscreen prime is logged but before any frame is drawn.
 * That uses up the first reader and then the spare, after which the surface reads as blocked and
 * new begins are refused. The event batch must then repeat until acked, survive a reflective reset
 * of the store's statics, and be replaced by a new batch once acked.
 */
package com.syvalio.supermarketmulti.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syvalio.supermarketmulti.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/** Surface telemetry: ads ended before their first offscreen frame, and the surface-gate event store. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReaderSurfaceView.class)
public class SurfaceGateEventsTest {

    /**
     * Begins an ad and ends it once the engine is primed on the reader but, with the looper clock
     * held, before it has drawn a frame there, so the prime is never committed.
     */
    private static void endBeforeFirstOffscreenFrame(int primes) throws InterruptedException {
        // An unprotected ad, so no room service is involved.
        int token = AdContinuityPlayer.beginAd();
        assertNotEquals(0, token);
        // idleMainLooper() without a time leaves the looper clock where it is. Up to 400 steps
        // with 5 ms real sleeps wait for the prime log.
        for (int step = 0; step < 400 && primed() < primes; step++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // The count covers every prime logged during the test, so the second call, with primes 2,
        // expects the earlier prime plus its own.
        assertEquals(primes, primed());
        // Still state 0, because no offscreen frame was ever committed.
        assertEquals(0, AdContinuityPlayer.adState(token));
        AdContinuityPlayer.endAd(token);
        ShadowLooper.idleMainLooper();
        // A single idle is enough for the end to reach state 2.
        assertEquals(2, AdContinuityPlayer.adState(token));
    }

    private static long primed() {
        // Counts every matching line logged since the test began under the tag AdContinuity.
        return ShadowLog.getLogsForTag("AdContinuity").stream()
                .filter(entry -> entry.msg.equals("offscreen-primed-view-retained")).count();
    }

    /** Puts the store's statics back as a new process would find them, so it reloads from its preferences. */
    private static void reloadStore() throws Exception {
        // SurfaceGateStats is a nested class, so its binary name joins the two names with $.
        Class<?> stats = Class.forName(AdContinuityPlayer.class.getName() + "$SurfaceGateStats");
        // Each pair is a static field name and the value that field holds in a freshly loaded
        // class.
        Object[][] fresh = {{"loaded", false}, {"preferences", null}, {"active", null}, {"batchId", ""},
                {"createdUtcMs", 0L}, {"sequence", 0L}, {"lastPersisted", null}};
        // Passing null as the target writes a static field.
        for (Object[] value : fresh) field(stats, (String) value[0]).set(null, value[1]);
        ((List<?>) field(stats, "pending").get(null)).clear();
        ((List<?>) field(stats, "inFlight").get(null)).clear();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds private fields declared on this class, not inherited ones.
        // setAccessible lets the test read and write them.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static String batchId(String batch) {
        // Takes the text between "batchId":" (11 characters long) and the first ",". For
        // {"batchId":"x1","createdUtcMs":… this gives x1.
        return batch.substring(batch.indexOf("\"batchId\":\"") + 11, batch.indexOf("\",\""));
    }

    @Test public void blockedSurfaceEventsAreResentUntilAckedAndSurviveReload() throws Exception {
        ActivityController<GameActivity> game =
                Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true);
        endBeforeFirstOffscreenFrame(1);  // retires the first reader
        endBeforeFirstOffscreenFrame(2);  // the spare reader goes the same way: blocked
        // With both readers used up, beginAd refuses.
        assertEquals(0, AdContinuityPlayer.beginAd());
        // The diagnostics count one use of the spare and one block.
        assertEquals("{\"surface\":\"blocked\",\"spareUsedCount\":1,\"blockedCount\":1}",
                AdContinuityPlayer.readSurfaceDiagnostics());

        String batch = AdContinuityPlayer.consumeSurfaceGateEvents();
        // The batch must contain both an entered event and a rejected event.
        assertTrue(batch, batch.contains("\"phase\":\"entered\"") && batch.contains("\"phase\":\"rejected\""));
        // An unacked batch comes back unchanged.
        assertEquals(batch, AdContinuityPlayer.consumeSurfaceGateEvents());
        reloadStore();
        // After the statics are reset, the store reloads from its preferences and returns the
        // identical batch, id included.
        assertEquals(batch, AdContinuityPlayer.consumeSurfaceGateEvents());

        String id = batchId(batch);
        assertTrue(AdContinuityPlayer.ackSurfaceGateEvents(id));
        // The first ack succeeds. Repeating it returns false, because that batch is gone.
        assertFalse(AdContinuityPlayer.ackSurfaceGateEvents(id));
        String next = AdContinuityPlayer.consumeSurfaceGateEvents();
        // The next batch has a new id, and it records that the reload was seen as a process
        // restart.
        assertNotEquals(id, batchId(next));
        assertTrue(next, next.contains("process_restart_observed"));
        game.destroy();
    }
}
