// Stand-in for the game-services SDK core's business-log interface (not the SDK).
package com.taptap.sdk.kit.internal.openlog

interface ITapOpenlog {

    fun reportBusinessLog(
        logStore: String = TapOpenlog.BUSINESS_LOG_STORE,
        action: String,
        properties: Map<String, String>
    )
}
