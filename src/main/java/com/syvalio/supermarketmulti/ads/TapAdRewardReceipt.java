/*
 * Puts a recorder in front of the reward video ad's existing event sink. attach reaches the
 * provider by reflection, installs the receipt as its sink, and keeps the previous sink as
 * downstream. Each callback sets a flag and then forwards the event unchanged, and canRecover
 * combines the flags afterward.
 */
package com.syvalio.supermarketmulti.ads;

import android.util.Log;
import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;
import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;
import com.tapsdk.tapad.group.ads.z;
import com.tapsdk.tapad.lib_tapadadapter.v;

import java.lang.reflect.Field;

/** Sits between the provider and its event sink to record reward and playback outcomes. */
public final class TapAdRewardReceipt implements AdapterAdEventSink {
    private final AdapterAdEventSink downstream;
    /**
     * These fields are volatile so that flags set in callbacks are visible to whichever thread
     * later calls canRecover or wasRejected.
     */
    private volatile boolean closed, verified, validShow, interrupted, rejected;

    TapAdRewardReceipt(AdapterAdEventSink downstream) {
        this.downstream = downstream;
    }

    public static TapAdRewardReceipt attach(DirichletRewardVideoAd ad) {
        try {
            // Any reflective, security or linkage failure during this lookup lands in the catch
            // below and yields null.
            Field field = DirichletRewardVideoAd.class.getDeclaredField("ad");
            field.setAccessible(true);
            z wrapper = (z)field.get(ad);
            if (!(wrapper.q instanceof v)) return null;
            v provider = (v)wrapper.q;
            // Attaches only when the provider's c is the same object as the wrapper, so the
            // receipt forwards to exactly that sink; otherwise it returns null and changes
            // nothing.
            if (provider.c != wrapper) return null;
            TapAdRewardReceipt receipt = new TapAdRewardReceipt(provider.c);
            provider.setEventSink(receipt);
            return receipt;
        } catch (ReflectiveOperationException | SecurityException | LinkageError failure) {
            Log.w("TapAdRewardReceipt", "Provider receipt observer unavailable");
            return null;
        }
    }

    /**
     * Returns true only for a closed ad with a verified reward and no onShow, skip, video failure
     * or rejection. For example, verify(true, code 0) followed by close gives true, and a later
     * onSkip turns it false.
     */
    public boolean canRecover() {
        return closed && verified && !validShow && !rejected && !interrupted;
    }

    public boolean wasRejected() { return rejected; }

    @Override public void onRewardVerify(boolean rewardValid, int rewardAmount,
                                         String rewardName, int code, String msg) {
        // A valid reward with a non-zero code, such as 3, counts as rejected, not verified.
        if (rewardValid && code == 0) verified = true;
        else rejected = true;
        downstream.onRewardVerify(rewardValid, rewardAmount, rewardName, code, msg);
    }
    @Override public void onClose() { closed = true; downstream.onClose(); }
    @Override public void onShow(View view) { validShow = true; downstream.onShow(view); }
    @Override public void onSkip() { interrupted = true; downstream.onSkip(); }
    @Override public void onVideoFailure(int code, String msg) {
        interrupted = true;
        downstream.onVideoFailure(code, msg);
    }
    /**
     * Completion and clicks set no flag.
     */
    @Override public void onVideoComplete(long duration) { downstream.onVideoComplete(duration); }
    @Override public void onClick(View view) { downstream.onClick(view); }
}
