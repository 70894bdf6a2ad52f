// Stand-in for the ad SDK's ad wrapper (not the ad SDK): the provider's first sink, forwarding to the app's listener.
package com.tapsdk.tapad.group.ads;

import android.view.View;

import com.tapsdk.tapad.group.adapter.AdapterAdEventSink;

public final class z implements AdapterAdEventSink {
    public Object q;
    volatile DirichletRewardVideoAd.RewardAdInteractionListener listener;

    @Override public void onRewardVerify(boolean rewardValid, int rewardAmount, String rewardName, int code, String msg) {
        DirichletRewardVideoAd.RewardAdInteractionListener l = listener;
        if (l != null) l.onRewardVerify(rewardValid, rewardAmount, rewardName, code, msg);
    }
    @Override public void onClose() {
        DirichletRewardVideoAd.RewardAdInteractionListener l = listener;
        if (l != null) l.onAdClose();
    }
    @Override public void onShow(View view) {
        DirichletRewardVideoAd.RewardAdInteractionListener l = listener;
        if (l != null) l.onAdShow();
    }
    @Override public void onClick(View view) {
        DirichletRewardVideoAd.RewardAdInteractionListener l = listener;
        if (l != null) l.onAdClick();
    }
    @Override public void onSkip() {}
    @Override public void onVideoFailure(int code, String msg) {}
    @Override public void onVideoComplete(long duration) {}
}
