/*
 * Keeps one shared registry from action names to JSHandler instances and dispatches each
 * JS2NativeRequest to the handler for its action. execute never throws for a missing or failing
 * handler; both cases become a JS2NativeResponse with success false and a message. Coroutine
 * cancellation still propagates to the caller.
 */
package com.taptap.sdk.components.support.webview.jsbridge

import com.taptap.sdk.components.support.webview.jsbridge.data.request.JS2NativeRequest
import com.taptap.sdk.components.support.webview.jsbridge.data.response.JS2NativeResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException

/**
 * Routes each page call to the handler registered for its action. Calls arrive on WebView
 * background threads, so the handler map is thread-safe.
 */
class DefaultJSBridgeManager private constructor() {

    private val handlers = ConcurrentHashMap<String, JSHandler>()

    /**
     * A handler registered for an action already taken replaces the old one.
     */
    fun register(handler: JSHandler) {
        // The map is keyed by action only, so the last registration for a name wins.
        handlers[handler.action] = handler
    }

    /**
     * An unknown action or a handler error gives an unsuccessful response carrying the reason.
     */
    suspend fun execute(request: JS2NativeRequest): JS2NativeResponse {
        // For an action "x" with no handler, the response reads "no handler for action: x".
        val handler = handlers[request.action]
            ?: return JS2NativeResponse(false, errorMsg = "no handler for action: ${request.action}")
        return try {
            handler.handle(request)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // A throwable without a message falls back to its toString, which includes the class
            // name.
            JS2NativeResponse(false, errorMsg = t.message ?: t.toString())
        }
    }

    companion object {
        /**
         * lazy in its default mode creates the single instance once, even when several threads ask
         * for it first at the same time.
         */
        val instance: DefaultJSBridgeManager by lazy { DefaultJSBridgeManager() }
    }
}
