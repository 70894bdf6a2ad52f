/*
 * Holds static lists and a class-name test that describe the hosted ad SDKs to the rest of the ad
 * process; both arrays are empty, so any scan against them matches nothing.
 */
package com.syvalio.supermarketmulti.ads;

/** What the ad process knows of the ad SDKs it hosts: their download services, native libraries and pages. */
final class AdSdkInventory {
    /**
     * Class names of the SDKs' APK-download services; the ad SDK in this build runs none, so a
     * running-services list without them reads as idle.
     */
    static final String[] DOWNLOAD_SERVICES = {};
    /** Exact .so names beyond the prefixes AdProcessHealth.adLibrary already catches; none here. */
    static final String[] NATIVE_LIBRARIES = {};

    /** Activities the ad SDK opens while it shows an ad. */
    static boolean ownsActivity(String className) {
        // A null name is never owned, and the plain prefix test also matches nested classes and
        // subpackages.
        return className != null && className.startsWith("com.tapsdk.tapad.");
    }

    private AdSdkInventory() {}
}
