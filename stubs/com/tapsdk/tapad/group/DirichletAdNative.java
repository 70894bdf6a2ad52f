// Stand-in for the ad SDK's loader (not the ad SDK): every load after a successful init gives a fresh reward ad.
package com.tapsdk.tapad.group;

import android.content.Context;

import com.tapsdk.tapad.group.ads.DirichletRewardVideoAd;

public final class DirichletAdNative {
    private final Context context;

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoad(DirichletRewardVideoAd ad);
        void onError(int code, String message);
    }

    DirichletAdNative(Context context) { this.context = context; }

    public void loadRewardVideoAd(DirichletAdRequest request, RewardVideoAdListener listener) {
        if (!DirichletSdk.initialized()) listener.onError(-2, "sdk not initialised");
        else if (context == null || request == null || request.spaceId <= 0) listener.onError(-3, "invalid request");
        else listener.onRewardVideoAdLoad(new DirichletRewardVideoAd(request));
    }
}
