/*
 * Tests AndroidAdProcessClient paths that never bind the ad service: checking arguments and the
 * receipt context at start, and the event batch fed by the receipt scan. The batch is returned
 * again, unchanged, until it is acked with its own batchId; after that an empty batch comes back.
 */
package com.syvalio.supermarketmulti.ads;

import static com.syvalio.supermarketmulti.ads.AdProcessBridge.ID;
import static com.syvalio.supermarketmulti.ads.AdProcessBridge.MEDIA_ID;
import static com.syvalio.supermarketmulti.ads.AdProcessBridge.RECEIPT_CONTEXT;
import static com.syvalio.supermarketmulti.ads.AdProcessBridge.SPACE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The client's checks and stores that work without the ad service. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAdProcessClientTest {
    /**
     * A bare activity supplies the files directory that holds the receipt journal.
     */
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Test public void badArgumentsOrReceiptContextAreRefused() {
        // Changing the context's last field from 3 to 4 is enough for startWithReceipt to return
        // 0.
        assertEquals(0, AndroidAdProcessClient.startWithReceipt(
                game, MEDIA_ID, "supermarket", "reward-key", SPACE_ID, RECEIPT_CONTEXT.replace("|3", "|4")));
        // An empty reward key is refused in the same way.
        assertEquals(0, AndroidAdProcessClient.startWithReceipt(
                game, MEDIA_ID, "supermarket", "", SPACE_ID, RECEIPT_CONTEXT));
    }

    @Test public void openGapBatchIsHandedOutAgainUntilAcked() throws Exception {
        // A damaged receipt file is set aside by the receipt scan and reported as telemetry.
        File journal = new File(game.getFilesDir(), "ad-reward-receipts-v1");
        // mkdirs must create the directory, so the journal cannot already exist in this test.
        assertTrue(journal.mkdirs());
        // The file is named after the receipt id and holds text that is not a valid receipt.
        Files.write(new File(journal, ID + ".receipt").toPath(), "damaged".getBytes(StandardCharsets.UTF_8));
        // The scan returns "" because the only receipt in the journal cannot be read.
        assertEquals("", AndroidAdProcessClient.readRewardReceipts(game, System.currentTimeMillis()));

        String batch = AndroidAdProcessClient.consumeOpenGapEvents();
        assertTrue(batch, batch.contains("\"event\":\"ad-receipt-corrupt\""));
        // Consuming again without an ack returns the same batch, id included.
        assertEquals(batch, AndroidAdProcessClient.consumeOpenGapEvents());
        // The batch begins {"batchId":"…", and the whole string is replaced by the first group,
        // which leaves only the id.
        String batchId = batch.replaceAll("^\\{\"batchId\":\"([^\"]+)\".*$", "$1");
        // A wrong id acks nothing and returns false.
        assertFalse(AndroidAdProcessClient.ackOpenGapEvents("other"));
        assertTrue(AndroidAdProcessClient.ackOpenGapEvents(batchId));
        // After the ack, the next batch is empty, with an empty id and createdUtcMs 0.
        assertEquals("{\"batchId\":\"\",\"createdUtcMs\":0,\"events\":[]}",
                AndroidAdProcessClient.consumeOpenGapEvents());
    }
}
