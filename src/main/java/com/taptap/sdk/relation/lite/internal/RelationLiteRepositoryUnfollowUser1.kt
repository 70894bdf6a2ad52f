package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.retry.RetryStrategy
import com.taptap.sdk.common.network.retry.RetryUtils
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.relation.lite.internal.datastore.RelationLiteDataStore
import com.taptap.sdk.relation.lite.internal.extensions.getErrorMessage
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem

internal open class RelationLiteRepositoryUnfollowUser1(
    private val callback: TapTapCallback<FriendsFollowItem>,
    private val userId: String
) {
    
    /**
     * This mirrors the follow flow but publishes to unfollowResult. Any failure, including one
     * from emit, ends in onFail.
     */
    open suspend operator fun invoke() {
        try {
            val retryStrategy = RetryStrategy.Fixed()
            
            // The bound invoke is reused, so each retry sends the same userId.
            val result = RetryUtils.retry(retryStrategy, RelationLiteRepositoryUnfollowUser1Result1(userId)::invoke)
            
            RelationLiteDataStore.unfollowResult.emit(result)
            callback.onSuccess(result)
        } catch (t: Throwable) {
            // The caller receives only the derived message. The throwable itself is dropped.
            val errorMsg = t.getErrorMessage("取关失败")
            callback.onFail(TapTapException(errorMsg))
        }
    }
}
