// Stand-in for the game-services SDK core's business log (not the SDK): writes each event to the device log
// and keeps the last few in memory instead of uploading them.
package com.taptap.sdk.kit.internal.openlog

import android.util.Log
import com.taptap.sdk.common.services.OpenLogService

class TapOpenlog : ITapOpenlog, OpenLogService {

    data class Event(val logStore: String, val action: String, val properties: Map<String, String>)

    private val events = ArrayDeque<Event>()

    /** The last [MAX_KEPT] events, oldest first. */
    val recentEvents: List<Event>
        get() = synchronized(events) { events.toList() }

    override fun reportBusinessLog(logStore: String, action: String, properties: Map<String, String>) {
        Log.i(TAG, "[$logStore] $action $properties")
        synchronized(events) {
            if (events.size == MAX_KEPT) events.removeFirst()
            events.addLast(Event(logStore, action, properties.toMap()))
        }
    }

    companion object {
        const val BUSINESS_LOG_STORE = "tapsdk_business"
        private const val TAG = "TapOpenlog"
        private const val MAX_KEPT = 50
    }
}
