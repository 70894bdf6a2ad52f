// Stand-in for the ad SDK's provider event sink (not the ad SDK).
package com.tapsdk.tapad.group.adapter;

import android.view.View;

public interface AdapterAdEventSink {
    void onRewardVerify(boolean rewardValid, int rewardAmount, String rewardName, int code, String msg);
    void onClose();
    void onShow(View view);
    void onSkip();
    void onVideoFailure(int code, String msg);
    void onVideoComplete(long duration);
    void onClick(View view);
}
