/*
 * Shared helpers and tests for the relation list and sync requests against the local server.
 * relationAnswer turns any callback-style request into one blocking answer, so tests compare plain
 * pairs. assertLastCallTracked reads the SDK's recent business-log events to check that a call
 * logged a start and an outcome under one session id. The tests cover paging by token, error codes
 * and messages, a failing background task, and relationship sync.
 */
package com.taptap.sdk.relation.lite

import com.taptap.sdk.initializer.TapTapSdk
import com.taptap.sdk.relation.lite.internal.TapTapRelationRequestCallback
import com.taptap.sdk.relation.lite.internal.extensions.RelationApiScope
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserInfo
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Waits for one answer of a list or sync request: the page (token, names), the sync or the error. */
fun relationAnswer(request: (TapTapRelationRequestCallback) -> Unit): Pair<String, List<String>> {
    // The future keeps only the first completion; any later callback leaves it unchanged.
    val answer = CompletableFuture<Pair<String, List<String>>>()
    request(object : TapTapRelationRequestCallback {
        override fun onRequestError(code: Int, msg: String) { answer.complete("error $code" to listOf(msg)) }
        // Every list result is reduced to (nextPageToken, names); errors become ("error <code>",
        // [msg]) and sync results become ("synced", ids) or ("sync failed", [msg]).
        override fun onFriendsListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {
            answer.complete(nextPageToken to list.map { it.name })
        }
        override fun onFollowingListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {
            answer.complete(nextPageToken to list.map { it.name })
        }
        override fun onFansListResult(nextPageToken: String, list: List<RelationLiteUserInfo>) {
            answer.complete(nextPageToken to list.map { it.name })
        }
        override fun onSyncRelationshipSuccess(openId: String, unionId: String) {
            answer.complete("synced" to listOf(openId, unionId))
        }
        override fun onSyncRelationshipFail(msg: String, openId: String, unionId: String) {
            answer.complete("sync failed" to listOf(msg))
        }
    })
    // Blocks the test thread for up to ten seconds; a missing answer ends the test with a timeout
    // exception.
    return answer.get(10, TimeUnit.SECONDS)
}

/** The last call of [func] was tracked in the business log as start, then [outcome], under one session id. */
fun assertLastCallTracked(func: String, outcome: String) {
    // Each event's "args" property is JSON text; events whose func_name differs are dropped, and
    // the rest become (action, session_id), with a missing session id read as "".
    val calls = TapTapSdk.openlog.recentEvents.mapNotNull { event ->
        val args = Json.parseToJsonElement(event.properties["args"] ?: "{}").jsonObject
        if (args["func_name"]?.jsonPrimitive?.content != func) null
        else event.action to args["session_id"]?.jsonPrimitive?.content.orEmpty()
    }.takeLast(2)
    // A non-empty session id is required, so two events that merely both lack an id cannot pass as
    // one session.
    assertNotEquals("", calls.first().second)
    assertEquals(listOf("start", outcome).map { it to calls.first().second }, calls)
}

@RunWith(RobolectricTestRunner::class)
class RelationListsTest {
    @get:Rule val relation = RelationServerRule()

    /** Every name of a list, following the page tokens. */
    private fun all(request: (String, TapTapRelationRequestCallback) -> Unit): List<String> {
        // Pages are requested starting from the empty token, and the next token is fed back until
        // the server returns an empty one.
        val names = mutableListOf<String>()
        var token = ""
        do {
            val (next, list) = relationAnswer { request(token, it) }
            // An error answer fails the test at once instead of ending the loop with its message
            // as names.
            assertEquals(false, next.startsWith("error"))
            names += list
            token = next
        } while (token.isNotEmpty())
        return names
    }

    @Test fun friendsListComesInPages() {
        // With the default data, the first friends page holds two names and a token, and the
        // request with that token returns the last page with an empty token.
        val first = relationAnswer { TapTapRelationLite.getFriendsList("", it) }
        assertEquals(listOf("阿花", "老李"), first.second)
        assertEquals("" to listOf("小美"), relationAnswer { TapTapRelationLite.getFriendsList(first.first, it) })
    }

    @Test fun aFailedTaskLeavesLaterRequestsWorking() {
        // A task that throws is launched in the request scope and joined; the request after it is
        // still expected to answer normally.
        runBlocking { RelationApiScope.launch { error("a failing task") }.join() }
        assertEquals(listOf("阿花", "老李"), relationAnswer { TapTapRelationLite.getFriendsList("", it) }.second)
    }

    @Test fun followingAndFansLists() {
        assertEquals(listOf("阿花", "老李", "小美", "路人甲"), all(TapTapRelationLite::getFollowingList))
        assertEquals(listOf("阿花", "老李", "小美", "粉丝乙"), all(TapTapRelationLite::getFansList))
        assertLastCallTracked("getFansList", "success")
    }

    @Test fun serverErrorReachesOnRequestErrorWithItsMessage() {
        // An invalid page token produces a server 400 whose message reaches onRequestError
        // unchanged.
        assertEquals("error 400" to listOf("无效的分页参数"), relationAnswer { TapTapRelationLite.getFansList("not-a-token", it) })
        assertLastCallTracked("getFansList", "fail")
    }

    @Test fun relationshipSyncIsStoredByTheServer() {
        // The union id is empty, and the success callback echoes it back as "".
        assertEquals("synced" to listOf("open-1002", ""),
            relationAnswer { TapTapRelationLite.syncRelationshipWithOpenId(1, "店长", "阿花", "open-1002", it) })
        assertEquals(
            """[{"action":1,"nickname":"店长","friend_nickname":"阿花","friend_open_id":"open-1002","friend_union_id":""}]""",
            relation.server.syncedRelationships.toString()
        )
    }
}
