package com.taptap.sdk.profile.support.internal.extensions

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher

internal object ProfileScopeFactory :
    () -> CoroutineScope {

    /**
     * Each call makes a new scope with its own single "tap_relation" thread, so coroutines in one
     * scope run one at a time. Cancelling the scope ends that thread once its work is done.
     */
    override fun invoke(): CoroutineScope {
        val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "tap_relation") }
            .asCoroutineDispatcher()
        return CoroutineScope(dispatcher + Job().apply { invokeOnCompletion { dispatcher.close() } })
    }
}
