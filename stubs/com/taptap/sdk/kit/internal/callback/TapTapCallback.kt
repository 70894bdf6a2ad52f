// Stand-in for the game-services SDK core's result callback (not the SDK).
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {

    fun onSuccess(result: T)

    fun onCancel() {}

    fun onFail(exception: TapTapException)
}
