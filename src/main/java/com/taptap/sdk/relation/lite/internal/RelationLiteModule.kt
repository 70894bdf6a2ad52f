/*
 * Hooks relation-lite into SDK start-up. onSdkInit copies the options it needs into
 * TapRelationLiteInternal, registers the service for other modules, records the init, and only
 * then starts the module.
 */
package com.taptap.sdk.relation.lite.internal

import android.content.Context

import com.taptap.sdk.initializer.TapTapSdkModule
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.relation.lite.api.RelationLiteService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * The module's part of the SDK init. It takes clientId (for the invite scheme "tds<clientId>")
 * and region from the options, offers RelationLiteService to the other modules, then starts
 * relation-lite, which also delivers an invite link opened before init.
 */
internal object RelationLiteModule : TapTapSdkModule {

    override fun onSdkInit(context: Context, options: TapTapSdkOptions) {
        // Set before the service is registered and before onInit, so both run with the current
        // options already in place.
        TapRelationLiteInternal.clientId = options.clientId
        TapRelationLiteInternal.region = options.region
        ServiceManagerComponent.register(RelationLiteService::class.java, RelationLiteServiceImpl())
        RelationLiteTracker.trackInit()
        TapRelationLiteInternal.onInit()
    }
}
