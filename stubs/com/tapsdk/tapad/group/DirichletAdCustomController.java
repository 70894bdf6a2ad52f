// Stand-in for the ad SDK's privacy controller (not the ad SDK): everything allowed unless overridden.
package com.tapsdk.tapad.group;

public class DirichletAdCustomController {
    public boolean isCanUseLocation() { return true; }
    public boolean isCanUsePhoneState() { return true; }
    public boolean isCanUseWriteExternal() { return true; }
    public boolean isCanUseOaid() { return true; }
    public boolean isCanUseAndroidId() { return true; }
    public boolean isCanUsePhoneMacAddress() { return true; }
    public boolean isCanUseSsid() { return true; }
    public boolean isCanUseWifiState() { return true; }
    public boolean isCanUseSensor() { return true; }
    public boolean isCanUseBssid() { return true; }
    public boolean alist() { return true; }
}
