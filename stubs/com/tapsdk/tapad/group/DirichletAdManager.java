// Stand-in for the ad SDK's ad manager (not the ad SDK).
package com.tapsdk.tapad.group;

import android.content.Context;

public final class DirichletAdManager {
    private static final DirichletAdManager INSTANCE = new DirichletAdManager();

    public static DirichletAdManager get() { return INSTANCE; }

    public DirichletAdNative createAdNative(Context context) { return new DirichletAdNative(context); }

    private DirichletAdManager() {}
}
