// Stand-in for the game-services SDK core's region type (not the SDK).
package com.taptap.sdk.initializer.api.model

enum class RegionType {
    CN,
    GLOBAL
}
