// Stand-in for the ad SDK's reward video ad (not the ad SDK): shows RewardPageActivity, whose events go out through the provider.
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.content.Intent;

import com.tapsdk.tapad.group.DirichletAdRequest;
import com.tapsdk.tapad.lib_tapadadapter.v;

public final class DirichletRewardVideoAd {
    private final z ad = new z();
    final v provider;
    final DirichletAdRequest request;
    private volatile boolean valid = true;
    RewardPageActivity page;

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdClick();
        void onAdClose();
        void onRewardVerify(boolean rewardValid, int rewardAmount, String rewardName, int code, String msg);
    }

    public DirichletRewardVideoAd(DirichletAdRequest request) {
        this.request = request;
        provider = new v(ad);
        ad.q = provider;
    }

    public boolean isValid() { return valid; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) { ad.listener = listener; }

    public void showRewardVideoAd(Activity host) {
        if (!valid) throw new IllegalStateException("ad already shown");
        valid = false;
        int id = RewardPageActivity.register(this);
        host.startActivity(new Intent(host, RewardPageActivity.class).putExtra(RewardPageActivity.EXTRA_AD, id));
    }

    public void destroy() {
        valid = false;
        RewardPageActivity open = page;
        if (open != null && !open.isFinishing() && !open.isDestroyed()) open.finish();
    }
}
