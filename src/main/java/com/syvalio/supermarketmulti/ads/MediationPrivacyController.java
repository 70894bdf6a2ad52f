/*
 * Gives the mediation SDK a privacy controller. configured sets the global personal_ads_type
 * setting to "0" and then returns a new instance, so constructing the class directly skips that
 * setting. The overrides deny location, phone state, external writes, MAC, Wi-Fi, SSID, BSSID and
 * sensor access, and they allow OAID and Android ID.
 */
package com.syvalio.supermarketmulti.ads;

import com.tapsdk.tapad.group.DirichletAdCustomController;
import com.tapsdk.tapad.group.DirichletSdk;

public final class MediationPrivacyController extends DirichletAdCustomController {
    public static DirichletAdCustomController configured() {
        DirichletSdk.putMediaGlobalSettings("personal_ads_type", "0");
        return new MediationPrivacyController();
    }

    @Override public boolean isCanUseLocation() { return false; }
    @Override public boolean isCanUsePhoneState() { return false; }
    @Override public boolean isCanUseWriteExternal() { return false; }
    @Override public boolean isCanUseOaid() { return true; }
    @Override public boolean isCanUseAndroidId() { return true; }
    @Override public boolean isCanUsePhoneMacAddress() { return false; }
    @Override public boolean isCanUseSsid() { return false; }
    @Override public boolean isCanUseWifiState() { return false; }
    @Override public boolean isCanUseSensor() { return false; }
    @Override public boolean isCanUseBssid() { return false; }
    @Override public boolean alist() { return false; }
}
