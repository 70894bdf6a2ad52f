// Stand-in for the game-services SDK core's service registry (not the SDK): one instance per service interface.
package com.taptap.sdk.servicemanager.utils

import java.util.concurrent.ConcurrentHashMap

object ServiceManagerComponent {

    private val services = ConcurrentHashMap<Class<*>, Any>()

    /** Makes [instance] the service for [clazz], replacing an earlier one. */
    @JvmStatic
    fun <T : Any> register(clazz: Class<T>, instance: T) {
        services[clazz] = instance
    }

    @JvmStatic
    fun <T> getServiceInstance(clazz: Class<T>): T? = services[clazz]?.let { clazz.cast(it) }

    /** Resolved on first use; that use throws while nothing is registered (and resolves again next time). */
    inline fun <reified T : Any> inject(): Lazy<T> = lazy {
        getServiceInstance(T::class.java) ?: throw IllegalStateException("No ${T::class.java.name} registered")
    }

    /** Resolved on first use; null when nothing is registered then. */
    inline fun <reified T : Any> injectOrNull(): Lazy<T?> = lazy { getServiceInstance(T::class.java) }
}
