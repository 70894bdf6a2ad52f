/*
 * Implements each relation-lite endpoint as one HTTP exchange. The public methods choose the
 * method, URL, query and JSON body; request decodes the envelope's data into the wanted type; call
 * does the blocking I/O off the caller's thread. Failures come out as thrown exceptions rather
 * than return values, so callers get decoded data, a TapNetworkException, an IOException or a
 * decoding error.
 */
package com.taptap.sdk.relation.lite.internal

import com.taptap.sdk.common.network.throwable.TapNetworkError
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.extensions.baseUrl
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.relation.lite.internal.model.FriendsFollowItem
import com.taptap.sdk.relation.lite.internal.model.FriendsList
import com.taptap.sdk.relation.lite.internal.model.MessageSendRequest
import com.taptap.sdk.relation.lite.internal.model.MessageShareRequest
import com.taptap.sdk.relation.lite.internal.model.RelationLiteUserList
import com.taptap.sdk.relation.lite.internal.model.SendMessageResult
import com.taptap.sdk.relation.lite.internal.model.SendSharingMessageResult
import com.taptap.sdk.relation.lite.internal.model.SyncRelationshipRequest
import com.taptap.sdk.relation.lite.internal.model.UserFollowRequest
import com.taptap.sdk.relation.lite.internal.model.UserProfile

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * RelationLiteApiService over HttpURLConnection. Paths are relative to baseUrl, read per request.
 * Every reply is {"success":true,"data":...}; a non-2xx reply, or success false, carries
 * {"code":..,"msg":..} in data and is thrown as TapNetworkException.
 */
internal class HttpRelationLiteApiService : RelationLiteApiService {

    /**
     * These two take a full URL from the caller instead of building it from baseUrl.
     */
    override suspend fun getRelationLiteUserList(url: String, query: Map<String, String>): RelationLiteUserList =
        request("GET", url, query, null, RelationLiteUserList.serializer())

    override suspend fun getFriendsList(url: String): FriendsList =
        request("GET", url, emptyMap(), null, FriendsList.serializer())

    override suspend fun followUser(request: UserFollowRequest): FriendsFollowItem =
        request(
            "POST", "$baseUrl/friend-lite/v1/follow", emptyMap(),
            TapJson.json.encodeToString(UserFollowRequest.serializer(), request), FriendsFollowItem.serializer()
        )

    /**
     * The params go into the query string, and this POST sends no body.
     */
    override suspend fun unfollowUser(params: Map<String, String>): FriendsFollowItem =
        request("POST", "$baseUrl/friend-lite/v1/unfollow", params, null, FriendsFollowItem.serializer())

    override suspend fun fetchUserProfile(query: Map<String, String>): UserProfile =
        request("GET", "$baseUrl/friend-lite/v1/user-profile", query, null, UserProfile.serializer())

    override suspend fun sendMessage(request: MessageSendRequest): SendMessageResult =
        request(
            "POST", "$baseUrl/friend-lite/v1/message/send", emptyMap(),
            TapJson.json.encodeToString(MessageSendRequest.serializer(), request), SendMessageResult.serializer()
        )

    override suspend fun sendSharingMessage(request: MessageShareRequest): SendSharingMessageResult =
        request(
            "POST", "$baseUrl/friend-lite/v1/message/share", emptyMap(),
            TapJson.json.encodeToString(MessageShareRequest.serializer(), request), SendSharingMessageResult.serializer()
        )

    /**
     * Only success matters here; the envelope's data is not decoded.
     */
    override suspend fun syncRelationship(request: SyncRelationshipRequest) {
        call(
            "POST", "$baseUrl/friend-lite/v1/sync-relationship", emptyMap(),
            TapJson.json.encodeToString(SyncRelationshipRequest.serializer(), request)
        )
    }

    private suspend fun <T> request(
        method: String,
        url: String,
        query: Map<String, String>,
        body: String?,
        deserializer: DeserializationStrategy<T>
    ): T {
        val data = call(method, url, query, body)
        // A successful reply without a data key is decoded as an empty object, so types whose
        // fields all have defaults still decode.
        return TapJson.json.decodeFromJsonElement(deserializer, data ?: JsonObject(emptyMap()))
    }

    /**
     * Sends one request and returns the envelope's data. Blocking I/O runs on Dispatchers.IO.
     */
    private suspend fun call(method: String, url: String, query: Map<String, String>, body: String?): JsonElement? =
        withContext(Dispatchers.IO) {
            // withQuery runs first, so query parameters go on the URL whatever the method.
            val connection = URL(withQuery(url, query)).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MILLIS
                // Each timeout is 15 seconds and applies separately to connecting and to each
                // read.
                connection.readTimeout = TIMEOUT_MILLIS
                connection.setRequestProperty("Accept", "application/json")
                // Output is opened only when there is a body, so a null body sends nothing.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                // responseCode sends the request and waits for the status; for non-2xx codes the
                // error stream is read, because inputStream throws for error statuses.
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                // errorStream can be null when the server sent no body; the text is then empty,
                // fails to parse, and leaves envelope null.
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A parse failure or a top level that is not an object becomes null instead of an
                // exception.
                val envelope = runCatching { TapJson.json.parseToJsonElement(text).jsonObject }.getOrNull()
                val data = envelope?.get("data")
                // A missing success field counts as failure.
                val success = envelope?.get("success")?.jsonPrimitive?.booleanOrNull == true
                if (status in 200..299 && success) {
                    return@withContext data
                }
                // Only a 2xx reply that is not a JSON object counts as malformed; a non-2xx reply
                // without a usable body still falls through to TapNetworkException.
                if (envelope == null && status in 200..299) {
                    throw IOException("Malformed response from $url")
                }
                val error = data as? JsonObject
                // Without a code in data, the HTTP status is used: an empty 503 reply gives code
                // 503 and msg "", and a 200 reply with success false and no error object gives
                // code 200.
                val code = error?.get("code")?.jsonPrimitive?.intOrNull ?: status
                val msg = error?.get("msg")?.jsonPrimitive?.contentOrNull ?: ""
                throw TapNetworkException(TapNetworkError(code, msg), status)
            } finally {
                // disconnect runs on the early return and on every throw, not only on success.
                connection.disconnect()
            }
        }

    private fun withQuery(url: String, query: Map<String, String>): String {
        // An empty map leaves the URL as it is, with no trailing ?.
        if (query.isEmpty()) return url
        // A space goes out as %20, which every query parser reads back as a space.
        val encoded = query.entries.joinToString("&") {
            encode(it.key) + "=" + encode(it.value)
        }
        // A URL that already has a query gets the new pairs after &, so .../list?x=1 plus page=2
        // gives .../list?x=1&page=2.
        return url + (if (url.contains('?')) "&" else "?") + encoded
    }

    /**
     * URLEncoder turns a literal + into %2B before the replace runs, so only the + it produced for
     * spaces changes: "a b+c" becomes a%20b%2Bc.
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private companion object {
        const val TIMEOUT_MILLIS = 15_000
    }
}
