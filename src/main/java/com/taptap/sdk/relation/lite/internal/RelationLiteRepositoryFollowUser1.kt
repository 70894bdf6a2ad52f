package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest

internal open class RelationLiteRepositoryFollowUser1(
    private val callback: TapTapCallback<FriendsFollowItem>,
    private val request: UserFollowRequest
) {
    
    open suspend operator fun invoke() {
        try {
            val retryStrategy = RetryStrategy.Fixed()
            
            // Each attempt calls the same bound invoke, so every retry resends the identical
            // request.
            val result = RetryUtils.retry(retryStrategy, RelationLiteRepositoryFollowUser1Result1(request)::invoke)
            
            // Emit happens before onSuccess. If emit throws, onSuccess is skipped and onFail runs
            // instead.
            RelationLiteDataStore.followResult.emit(result)
            callback.onSuccess(result)
        } catch (t: Throwable) {
            // Only the message string reaches the caller. The original throwable is not attached.
            val errorMsg = t.getErrorMessage("关注失败")
            callback.onFail(TapTapException(errorMsg))
        }
    }
}
