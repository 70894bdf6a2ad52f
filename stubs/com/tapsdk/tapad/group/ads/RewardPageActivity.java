/*
 * Stand-in for the ad SDK's reward video page (not the ad SDK): reports show on its first resume,
 * a valid reward after its "video" timer, and close (after a skip when no reward came) when it goes.
 * Back closes it.
 */
package com.tapsdk.tapad.group.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RewardPageActivity extends Activity {
    static final String EXTRA_AD = "ad";
    static final long VIDEO_MS = 5_000;
    private static final Map<Integer, DirichletRewardVideoAd> ADS = new ConcurrentHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DirichletRewardVideoAd ad;
    private TextView view;
    private boolean shown, rewarded, closed;

    static int register(DirichletRewardVideoAd ad) {
        int id = IDS.incrementAndGet();
        ADS.put(id, ad);
        return id;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = ADS.remove(getIntent().getIntExtra(EXTRA_AD, 0));
        view = new TextView(this);
        view.setText("广告播放中");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        setContentView(view);
        if (ad == null) { finish(); return; }
        ad.page = this;
        view.setOnClickListener(clicked -> ad.provider.c.onClick(clicked));
    }

    @Override protected void onResume() {
        super.onResume();
        if (ad == null || shown) return;
        shown = true;
        ad.provider.c.onShow(view);
        handler.postDelayed(this::videoComplete, VIDEO_MS);
    }

    private void videoComplete() {
        if (closed) return;
        rewarded = true;
        view.setText("奖励已发放");
        ad.provider.c.onVideoComplete(VIDEO_MS);
        ad.provider.c.onRewardVerify(true, ad.request.rewardAmount, ad.request.rewardName, 0, "");
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (ad == null || closed) return;
        closed = true;
        ad.page = null;
        if (!rewarded) ad.provider.c.onSkip();
        ad.provider.c.onClose();
    }
}
