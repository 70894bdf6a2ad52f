/*
 * Tests the ad service's retirement. After fifteen start-cancel-release rounds through
 * AdProcessBridge, the state reports the service as not reusable, with round_limit as the reason,
 * and the next start ends with the RECOVERING error. A second test checks the service's bind and
 * start handling directly, without a bridge.
 */
package com.syvalio.supermarketmulti.ads;

import static com.syvalio.supermarketmulti.ads.AdProcessBridge.error;
import static com.syvalio.supermarketmulti.ads.AdProcessBridge.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The ad process retires itself after its round limit, and stays up for a client that binds again;
 * its own class keeps the round count fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdProcessBridge.DeliveringResultReceiver.class)
public class AdProcessRecyclingTest {
    @Test public void afterTheRoundLimitTheNextStartGetsChildRecovering() {
        AdProcessBridge bridge = new AdProcessBridge();
        // A running-services list without ad download services reads as "no downloads" (0).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Lists only the ad service itself as running, so the running-services list holds no
        // download services.
        running.service = new ComponentName(bridge.game, AndroidAdProcessService.class);
        shadowOf((ActivityManager) bridge.game.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(List.of(running));

        // Keeps the state from the last round for the assertion and for its failure message.
        String state = "";
        // Each round cancels at once and idles 1 s so that the round finishes before the next
        // start. Fifteen rounds reach the limit.
        for (int round = 1; round <= 15; round++) {
            int token = bridge.start();
            AndroidAdProcessClient.cancel(token);
            idle(1_000);
            // The state is read before release frees the token's slot.
            state = AndroidAdProcessClient.readState(token);
            AndroidAdProcessClient.release(token);
        }
        // Passing state as the message prints the full JSON if the check fails.
        assertTrue(state, state.contains("\"reusable\":false,\"recycleReason\":\"round_limit\""));

        // A start after retirement is answered with RECOVERING instead of running an ad; 2 s of
        // idling lets that reply arrive.
        int token = bridge.start();
        idle(2_000);
        assertEquals(AndroidAdProcessProtocol.RECOVERING, error(token));
    }

    @Test public void aClientThatBindsAgainKeepsTheStartedServiceUp() {
        ServiceController<AndroidAdProcessService> service =
                Robolectric.buildService(AndroidAdProcessService.class).create();
        // The system hands a later client to the started service through onRebind alone.
        service.rebind().startCommand(0, 1);
        // After the rebind and the start command, the service must not have stopped itself.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // It calls onRebind only when onUnbind asked for it.
        assertTrue(service.get().onUnbind(new Intent()));
    }
}
