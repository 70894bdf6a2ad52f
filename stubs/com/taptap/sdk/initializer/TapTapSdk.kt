// Stand-in for the game-services SDK core's init entry (not the SDK): sets the context, registers the core
// services with ServiceManagerComponent, then runs every registered module's init.
package com.taptap.sdk.initializer

import android.content.Context
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.internal.InitializerServiceImpl
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.kit.internal.openlog.TapOpenlog
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.internal.LoginServiceImpl
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

object TapTapSdk {

    private val modules = mutableListOf<TapTapSdkModule>()

    /** Options of the last init; null before the first. */
    @Volatile
    @JvmStatic
    var options: TapTapSdkOptions? = null
        private set

    /** The business log every init registers; its recent events are readable here. */
    @JvmStatic
    val openlog = TapOpenlog()

    /**
     * Inits the SDK; calling it again re-inits with the new values (modules run again). The login state is kept.
     */
    @JvmStatic
    @JvmOverloads
    fun init(context: Context, options: TapTapSdkOptions, serverConfig: TapSdkServerConfig = TapSdkServerConfig()) {
        TapTapKit.context = context.applicationContext ?: context
        ServiceManagerComponent.register(InitializerService::class.java, InitializerServiceImpl(serverConfig))
        ServiceManagerComponent.register(ITapOpenlog::class.java, openlog)
        ServiceManagerComponent.register(OpenLogService::class.java, openlog)
        ServiceManagerComponent.register(LoginService::class.java, LoginServiceImpl)
        val toRun = synchronized(modules) {
            this.options = options
            modules.toList()
        }
        logInfo("TapTapSdk.init: clientId=${options.clientId}, region=${options.region}, modules=${toRun.size}")
        toRun.forEach { it.onSdkInit(TapTapKit.context, options) }
    }

    /** Adds [module] to every later init; when the SDK is already initialised, also runs it now. */
    @JvmStatic
    fun registerModule(module: TapTapSdkModule) {
        val current = synchronized(modules) {
            if (module in modules) return
            modules += module
            options
        }
        current?.let { module.onSdkInit(TapTapKit.context, it) }
    }
}
