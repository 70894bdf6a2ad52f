/*
 * Runs rewarded ads end to end through AdProcessBridge. Each test starts an ad, opens the host
 * activity and then the ad SDK's page, closes the pages, and reads the client's flags and error.
 * One test watches the ad through and checks that its receipt stays until acked. One presses back
 * on the host, and one injects a failed reward verification through the provider's event sink.
 */
package com.syvalio.supermarketmulti.ads;

import static com.syvalio.supermarketmulti.ads.AdProcessBridge.error;
import static com.syvalio.supermarketmulti.ads.AdProcessBridge.flags;
import static com.syvalio.supermarketmulti.ads.AdProcessBridge.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tapsdk.tapad.group.ads.RewardPageActivity;
import com.tapsdk.tapad.group.ads.z;
import com.tapsdk.tapad.lib_tapadadapter.v;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A rewarded ad run from the game through the ad service, its pages and the receipt journal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdProcessBridge.DeliveringResultReceiver.class)
public class RewardedAdFlowTest {
    /**
     * Each test gets a new bridge, so the game's bind resolves to a new service instance.
     */
    private final AdProcessBridge bridge = new AdProcessBridge();
    /**
     * Set by each test so that releaseAd frees the right slot.
     */
    private int token;

    @After public void releaseAd() {
        // Frees the client slot for the next test; the ad service's statics stay, as in one process.
        AndroidAdProcessClient.release(token);
        idle(0);
    }

    @Test public void watchedAdEndsRewardedAndLeavesAReceiptUntilAcked() {
        token = bridge.start();
        ActivityController<AndroidAdHostActivity> host = bridge.openHost();
        ActivityController<RewardPageActivity> page = AdProcessBridge.openPage(host);
        // Five seconds of looper time let the loaded ad play through on the reward page.
        idle(5_000);
        // The reward page closes before the host page.
        page.pause().stop().destroy();
        idle(0);
        host.pause().stop().destroy();
        idle(1_000);

        // 0xbf is 191, the same number the receipt line must end with below.
        assertEquals(0xbf, flags(token));
        assertEquals(0, error(token));
        String receipts = AndroidAdProcessClient.readRewardReceipts(bridge.game, System.currentTimeMillis());
        // The receipt line starts with the context followed by the space id and ends with the
        // flags.
        assertTrue(receipts, receipts.startsWith(AdProcessBridge.RECEIPT_CONTEXT + "|" + AdProcessBridge.SPACE_ID + "|"));
        assertTrue(receipts, receipts.endsWith("|191"));
        // The ack uses the id, owner and reward from the context. Afterwards the scan finds no
        // receipts.
        assertTrue(AndroidAdProcessClient.ackRewardReceipt(
                bridge.game, AdProcessBridge.ID, AdProcessBridge.OWNER, AdProcessBridge.REWARD));
        assertEquals("", AndroidAdProcessClient.readRewardReceipts(bridge.game, System.currentTimeMillis()));
    }

    @Test public void backOnTheHostPageCancels() {
        token = bridge.start();
        ActivityController<AndroidAdHostActivity> host = bridge.openHost();
        // Back is pressed before any reward page has opened.
        host.get().onBackPressed();
        host.pause().stop().destroy();
        idle(1_000);

        // After the cancel, both 0x100 and 0x80 must be set; no other bit is checked.
        assertEquals(0x180, flags(token) & 0x180);
        assertEquals(AndroidAdProcessProtocol.CANCELLED, error(token));
    }

    @Test public void rejectedRewardEndsWithoutReceipt() {
        token = bridge.start();
        ActivityController<AndroidAdHostActivity> host = bridge.openHost();
        ActivityController<RewardPageActivity> page = AdProcessBridge.openPage(host);
        // The provider reports the reward as rejected through its event sink (v.c).
        z ad = ReflectionHelpers.getField(ReflectionHelpers.getField(page.get(), "ad"), "ad");
        ((v) ad.q).c.onRewardVerify(false, 0, "", 3, "rejected");
        idle(0);
        page.pause().stop().destroy();
        idle(0);
        host.pause().stop().destroy();
        idle(1_000);

        // Within mask 0x1e0, the bits 0x100, 0x80 and 0x40 must be set and 0x20 must be clear.
        assertEquals(0x1c0, flags(token) & 0x1e0);
        assertEquals(AndroidAdProcessProtocol.REWARD_REJECTED, error(token));
        // No receipt is written for a rejected reward.
        assertEquals("", AndroidAdProcessClient.readRewardReceipts(bridge.game, System.currentTimeMillis()));
    }
}
