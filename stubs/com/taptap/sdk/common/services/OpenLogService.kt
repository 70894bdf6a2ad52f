// Stand-in for the game-services SDK core's business-log service marker (not the SDK).
package com.taptap.sdk.common.services

interface OpenLogService
