// Stand-in for the ad SDK's entry point (not the ad SDK): keeps the global settings and the config of a successful init.
package com.tapsdk.tapad.group;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DirichletSdk {
    private static final Map<String, String> GLOBAL_SETTINGS = new ConcurrentHashMap<>();
    private static volatile DirichletAdConfig config;

    public interface InitListener {
        void onInitSuccess();
        void onInitFail(int code, String message);
    }

    public static void putMediaGlobalSettings(String key, String value) {
        GLOBAL_SETTINGS.put(key, value);
    }

    public static void init(Context context, DirichletAdConfig adConfig, InitListener listener) {
        if (context == null || adConfig == null || adConfig.mediaId <= 0) {
            listener.onInitFail(-1, "invalid config");
            return;
        }
        config = adConfig;
        listener.onInitSuccess();
    }

    static boolean initialized() { return config != null; }

    private DirichletSdk() {}
}
