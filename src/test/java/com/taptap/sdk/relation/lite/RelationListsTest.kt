package com.taptap.sdk.relation.lite

import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserInfo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RelationListsTest {
    @get:Rule val relation = RelationServerRule()

    /** Waits for one answer of a list request: the page (token, names) or the error. */
    private fun page(request: (TapTapRelationRequestCallback) -> Unit): Pair<String, List<String>> {
        val answer = CompletableFuture<Pair<String, List<String>>>()
        request(object : TapTapRelationRequestCallback {
            override fun onRequestError(code: Int, msg: String) { answer.complete("error $code" to listOf(msg)) }
            override fun onFriendsListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {
                answer.complete(nextPageToken to list.map { it.name })
            }
            override fun onFollowingListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {
                answer.complete(nextPageToken to list.map { it.name })
            }
            override fun onFansListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {
                answer.complete(nextPageToken to list.map { it.name })
            }
        })
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test fun friendsListComesInPages() {
        val first = page { TapTapRelationLite.getFriendsList("", it) }
        assertEquals(listOf("阿花", "老李"), first.second)
        assertEquals("" to listOf("小美"), page { TapTapRelationLite.getFriendsList(first.first, it) })
    }
}
