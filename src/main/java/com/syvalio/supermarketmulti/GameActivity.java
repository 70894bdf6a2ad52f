/*
 * Hosts the engine player inside a plain Activity: onCreate builds an AdContinuityPlayer and makes
 * its frame layout the whole screen. Every later lifecycle and focus callback is forwarded to that
 * one player after the framework's own handling has run. The player field is set only in onCreate,
 * which the framework always runs before any of the forwarding callbacks.
 */
package com.syvalio.supermarketmulti;

import android.app.Activity;
import android.os.Bundle;

import com.syvalio.supermarketmulti.ads.AdContinuityPlayer;
import com.unity3d.player.IUnityPlayerLifecycleEvents;

/** The game's launcher activity: hosts the engine's player and hands it every lifecycle call. */
public final class GameActivity extends Activity implements IUnityPlayerLifecycleEvents {
    private AdContinuityPlayer player;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed twice, once as the host and once as the lifecycle listener it
        // also implements.
        player = new AdContinuityPlayer(this, this);
        setContentView(player.getFrameLayout());
    }

    @Override protected void onStart() { super.onStart(); player.onStart(); }
    @Override protected void onResume() { super.onResume(); player.onResume(); }
    @Override protected void onPause() { super.onPause(); player.onPause(); }
    @Override protected void onStop() { super.onStop(); player.onStop(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        player.windowFocusChanged(hasFocus);
    }
    @Override protected void onDestroy() { super.onDestroy(); player.destroy(); }
}
