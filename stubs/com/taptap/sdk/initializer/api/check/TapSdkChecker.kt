// Stand-in for the game-services SDK core's module check (not the SDK): a module is present when its entry class is.
package com.taptap.sdk.initializer.api.check

object TapSdkChecker {

    private val moduleEntries = mapOf(
        "TapRelation" to "com.taptap.sdk.relation.internal.TapRelationInternal",
        "TapRelationLite" to "com.taptap.sdk.relation.lite.internal.TapRelationLiteInternal"
    )

    /** False for an unknown module name. */
    @JvmStatic
    fun checkModule(name: String): Boolean {
        val entry = moduleEntries[name] ?: return false
        return try {
            Class.forName(entry, false, TapSdkChecker::class.java.classLoader)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
