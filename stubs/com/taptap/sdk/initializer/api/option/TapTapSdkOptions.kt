// Stand-in for the game-services SDK core's init options (not the SDK).
package com.taptap.sdk.initializer.api.option

import com.taptap.sdk.initializer.api.model.RegionType

data class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String,
    val clientToken: String,
    val region: RegionType = RegionType.CN
)
