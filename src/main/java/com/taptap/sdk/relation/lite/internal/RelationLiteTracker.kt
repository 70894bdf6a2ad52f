/*
 * Builds analytics events for the relation lite module and hands them to the open-log service. The
 * page and object methods tag the caller's context map with the current screen orientation, turn
 * the context, extra and args maps into JSON strings, and pass one flat string map to
 * reportBizLog. reportBizLog writes the event to the local log and forwards it when an ITapOpenlog
 * instance is registered. pageView, pageTime, click, view and track run their work through
 * runAsync. longClick and the init/start/success/fail lifecycle events report on the caller's
 * thread and nest their fields in one JSON "args" value.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.extensions.isLandscape
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog
import com.taptap.sdk.relation.lite.internal.extensions.runAsync
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

internal object RelationLiteTracker {

    private val openLogService by ServiceManagerComponent.inject<OpenLogService>()

    /**
     * Resolved once, on the first report. When no instance is registered this stays null, so
     * events only reach the local log.
     */
    private val loggerHelper: ITapOpenlog? by lazy {
        ServiceManagerComponent.getServiceInstance(
            ITapOpenlog::class.java
        )
    }

    /**
     * Sends the page name plus the serialised context as a VIEW event.
     */
    fun pageView(
        page: String,
        ctxMap: MutableMap<String, String> = mutableMapOf()
    ) = runAsync({
        // Writes into the map the caller passed, so that map still holds the style key afterwards.
        // A value the caller already set is kept.
        if (ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] == null) {
            ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] = uiStyle
        }

        // When serialisation returns null, the literal placeholder string is sent as the ctx
        // value, so the event still goes out.
        reportBizLog(
            TrackRes.Type.VIEW,
            mapOf(
                TrackRes.ParamsKey.PAGE to page,
                TrackRes.ParamsKey.CTX to (TapJson.toJson(ctxMap) ?: "json convert error"),
            )
        )
    })

    /**
     * Sends the duration as a decimal string; for example, 1500 becomes "1500".
     */
    fun pageTime(
        page: String,
        duration: Long,
        ctxMap: MutableMap<String, String> = mutableMapOf()
    ) = runAsync({
        if (ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] == null) {
            ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] = uiStyle
        }

        reportBizLog(
            TrackRes.Type.VIEW_TIME,
            mapOf(
                TrackRes.ParamsKey.PAGE to page,
                TrackRes.ParamsKey.DURATION to duration.toString(),
                TrackRes.ParamsKey.CTX to (TapJson.toJson(ctxMap) ?: "json convert error"),
            )
        )
    })

    /**
     * Optional fields appear only when non-empty. For example, click("home") sends only page and
     * ctx, while click("home", "button") also adds object_type.
     */
    fun click(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ) = runAsync({
        if (ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] == null) {
            ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] = uiStyle
        }

        reportBizLog(
            TrackRes.Type.PRESS,
            mutableMapOf<String, String>().apply {
                put(TrackRes.ParamsKey.PAGE, page)
                put(TrackRes.ParamsKey.CTX, TapJson.toJson(ctxMap) ?: "json convert error")
                if (objectType.isNotEmpty()) {
                    put(TrackRes.ParamsKey.OBJECT_TYPE, objectType)
                }
                if (extraMap.isNotEmpty()) {
                    put(TrackRes.ParamsKey.EXTRA, TapJson.toJson(extraMap) ?: "json convert error")
                }
            }
        )
    })

    /**
     * Builds the same fields as click, but under the VIEW_OBJECT type.
     */
    fun view(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ) = runAsync({
        if (ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] == null) {
            ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] = uiStyle
        }

        reportBizLog(
            TrackRes.Type.VIEW_OBJECT,
            mutableMapOf<String, String>().apply {
                put(TrackRes.ParamsKey.PAGE, page)
                put(TrackRes.ParamsKey.CTX, TapJson.toJson(ctxMap) ?: "json convert error")
                if (objectType.isNotEmpty()) {
                    put(TrackRes.ParamsKey.OBJECT_TYPE, objectType)
                }
                if (extraMap.isNotEmpty()) {
                    put(TrackRes.ParamsKey.EXTRA, TapJson.toJson(extraMap) ?: "json convert error")
                }
            }
        )
    })

    /**
     * Runs synchronously, and uses string literals for the action and keys rather than the
     * TrackRes constants.
     */
    fun longClick(
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ) {
        // Unlike the other methods, this overwrites any ui_style_type the caller already supplied.
        ctxMap["ui_style_type"] = uiStyle

        reportBizLog(
            "press",
            mutableMapOf<String, String>().apply {
                put("page", page)
                put("ctx", TapJson.toJson(ctxMap) ?: "json convert error")
                if (objectType.isNotEmpty()) {
                    put("object_type", objectType)
                }
                if (extraMap.isNotEmpty()) {
                    put("extra", TapJson.toJson(extraMap) ?: "json convert error")
                }
            }
        )
    }

    /**
     * The caller picks the action. argsMap is serialised into its own args field, after extra, and
     * only when it is non-empty.
     */
    fun track(
        action: String,
        page: String,
        objectType: String = "",
        ctxMap: MutableMap<String, String> = mutableMapOf(),
        argsMap: MutableMap<String, String> = mutableMapOf(),
        extraMap: MutableMap<String, String> = mutableMapOf()
    ) = runAsync({
        if (ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] == null) {
            ctxMap[TrackRes.CtxKey.UI_STYLE_TYPE] = uiStyle
        }

        reportBizLog(
            action,
            mutableMapOf<String, String>().apply {
                put(TrackRes.ParamsKey.PAGE, page)
                put(TrackRes.ParamsKey.CTX, TapJson.toJson(ctxMap) ?: "json convert error")
                if (objectType.isNotEmpty()) {
                    put(TrackRes.ParamsKey.OBJECT_TYPE, objectType)
                }
                if (extraMap.isNotEmpty()) {
                    put(TrackRes.ParamsKey.EXTRA, TapJson.toJson(extraMap) ?: "json convert error")
                }
                if (argsMap.isNotEmpty()) {
                    put(TrackRes.ParamsKey.ARGS, TapJson.toJson(argsMap) ?: "json convert error")
                }
            }
        )
    })

    /**
     * The payload is a single args entry whose value is the JSON text of {"func_name":"init"}, so
     * the map reaches the service as a string.
     */
    internal fun trackInit() {
        reportBizLog(
            action = "init",
            paramMap = mutableMapOf<String, String>().apply {
                put("func_name", "init")
            }.let {
                mapOf(
                    "args" to (TapJson.toJson(it) ?: "json convert error")
                )
            }
        )
    }

    /**
     * Pairs funcName with sessionId so that the later success or fail event for the same call can
     * be matched.
     */
    internal fun trackStart(funcName: String, sessionId: String) {
        reportBizLog(
            action = "start",
            paramMap = mutableMapOf<String, String>().apply {
                put("func_name", funcName)
                put("session_id", sessionId)
            }.let {
                mapOf(
                    "args" to (TapJson.toJson(it) ?: "json convert error")
                )
            }
        )
    }

    internal fun trackSuccess(funcName: String, sessionId: String) {
        reportBizLog(
            action = "success",
            paramMap = mutableMapOf<String, String>().apply {
                put("func_name", funcName)
                put("session_id", sessionId)
            }.let {
                mapOf(
                    "args" to (TapJson.toJson(it) ?: "json convert error")
                )
            }
        )
    }

    /**
     * Null error fields are left out. For example, trackFail("f", "s", 404) sends args holding
     * func_name f, session_id s and error_code "404", with no error_msg.
     */
    internal fun trackFail(
        funcName: String,
        sessionId: String,
        errorCode: Int? = null,
        errorMessage: String? = null
    ) {
        reportBizLog(
            action = "fail",
            paramMap = mutableMapOf<String, String>().apply {
                put("func_name", funcName)
                put("session_id", sessionId)
                errorCode?.let { put("error_code", it.toString()) }
                errorMessage?.let { put("error_msg", it) }
            }.let {
                mapOf(
                    "args" to (TapJson.toJson(it) ?: "json convert error")
                )
            }
        )
    }

    /**
     * Every event passes through here. The params are logged before forwarding, so they appear in
     * the local log even when loggerHelper is null.
     */
    private fun reportBizLog(
        action: String,
        paramMap: Map<String, String> = mapOf(),
    ) {
        logInfo("reportBizLog: action=$action, params=$paramMap")

        // The first parameter of reportBusinessLog keeps its default value
        loggerHelper?.reportBusinessLog(action = action, properties = paramMap)
    }

    /**
     * Recomputed on every read. Inside runAsync blocks it reflects the orientation when the block
     * runs, not when the method was called.
     */
    private val uiStyle: String
        get() {
            return if (isLandscape()) {
                "horizontal_screen"
            } else {
                "vertical_screen"
            }
        }
}
