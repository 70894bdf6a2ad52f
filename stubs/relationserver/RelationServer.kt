/*
 * Stand-in for the game-services relation server (not that server): a small HTTP server on a
 * loopback port that keeps users, follows, shared and sent messages and synced relationships in
 * memory, loaded from relation-server.json beside it, and computes every answer from that state.
 * Friends are the users that follow the player and that the player follows.
 */
package relationserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicLong

class RelationServer(data: String = defaultData(), port: Int = 0) {
    private val state = Json.parseToJsonElement(data).jsonObject
    /** The signed-in player, as the sign-in stand-in's account. */
    val me: String = state.getValue("me").jsonPrimitive.content
    private val pageSize = state["page_size"]?.jsonPrimitive?.int ?: 20
    private val users = state.getValue("users").jsonArray.map { it.jsonObject }
        .associateBy { it.getValue("sdk_user_id").jsonPrimitive.content }
    /** Pairs (follower, followee). */
    val follows: MutableSet<Pair<String, String>> = state.getValue("follows").jsonArray
        .map { pair -> pair.jsonArray.let { it[0].jsonPrimitive.content to it[1].jsonPrimitive.content } }
        .toMutableSet()
    val sharedMessages = mutableListOf<JsonObject>()
    val sentMessages = mutableListOf<JsonObject>()
    val syncedRelationships = mutableListOf<JsonObject>()
    private val messageIds = AtomicLong(1)
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange ->
            val answer = try {
                200 to route(exchange)
            } catch (failure: RequestError) {
                failure.status to buildJsonObject {
                    put("success", false)
                    put("data", buildJsonObject { put("code", failure.status); put("msg", failure.message) })
                }
            }
            if (answer.second is ByteArray) reply(exchange, answer.first, "image/png", answer.second as ByteArray)
            else reply(exchange, answer.first, "application/json", answer.second.toString().toByteArray())
        }
    }

    fun start(): RelationServer = apply { http.start() }

    fun stop() = http.stop(0)

    class RequestError(val status: Int, override val message: String) : Exception(message)

    private fun route(exchange: HttpExchange): Any = synchronized(this) {
        val path = exchange.requestURI.path
        val query = parameters(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().decodeToString()
        if (path.startsWith("/avatar/")) return AVATAR
        val data: JsonElement = when (path) {
            "/friend-lite/v1/list-by-me" -> relationPage(friendsOf(me), query)
            "/friend-lite/v1/following-by-me" -> relationPage(following(me), query)
            "/friend-lite/v1/fans-by-me" -> relationPage(fans(me), query)
            "/friend/v1/list-by-me" -> friendsPage(query)
            "/friend-lite/v1/follow" -> follow(field(body, "sdk_user_id"), true)
            "/friend-lite/v1/unfollow" -> follow(query["sdk_user_id"] ?: field(body, "sdk_user_id"), false)
            "/friend-lite/v1/user-profile" -> profile(query["open_id"].orEmpty(), query["union_id"].orEmpty())
            "/friend-lite/v1/message/share" -> share(Json.parseToJsonElement(body).jsonObject)
            "/friend-lite/v1/message/send" -> send(Json.parseToJsonElement(body).jsonObject)
            "/friend-lite/v1/sync-relationship" -> sync(Json.parseToJsonElement(body).jsonObject)
            else -> throw RequestError(404, "no such path: $path")
        }
        buildJsonObject { put("success", true); put("data", data) }
    }

    fun following(id: String) = users.keys.filter { (id to it) in follows }
    fun fans(id: String) = users.keys.filter { (it to id) in follows }
    fun friendsOf(id: String) = following(id).filter { (it to id) in follows }

    private fun followStatus(other: String) = buildJsonObject {
        put("blocked_by", false)
        put("blocking", false)
        put("followed_by", (other to me) in follows)
        put("following", (me to other) in follows)
    }

    private fun user(id: String) = users[id] ?: throw RequestError(404, "用户不存在")

    private fun userInfo(id: String) = buildJsonObject {
        val user = user(id)
        for (key in listOf("alias", "name", "open_id", "sdk_user_id")) put(key, user[key]?.jsonPrimitive?.content.orEmpty())
        put("avatar", "$baseUrl/avatar/$id.png")
        put("is_deleted", user["is_deleted"]?.jsonPrimitive?.boolean ?: false)
        put("is_deactivated", user["is_deactivated"]?.jsonPrimitive?.boolean ?: false)
    }

    /** One page of a list, from the offset in the continuation token. */
    private fun <T> page(all: List<T>, start: Int) = all.drop(start).take(pageSize)

    private fun offset(token: String?): Int =
        if (token.isNullOrEmpty()) 0
        else token.toIntOrNull()?.takeIf { it >= 0 } ?: throw RequestError(400, "无效的分页参数")

    private fun relationPage(ids: List<String>, query: Map<String, String>): JsonObject {
        val start = offset(query["continuation_token"])
        val end = start + pageSize
        return buildJsonObject {
            put("list", JsonArray(page(ids, start).map { id ->
                buildJsonObject {
                    put("follow_status", followStatus(id))
                    put("created_at", 0L)
                    put("user", userInfo(id))
                }
            }))
            put("next_continuation_token", if (end < ids.size) end.toString() else "")
            put("is_truncated", end < ids.size)
        }
    }

    private fun friendsPage(query: Map<String, String>): JsonObject {
        val ids = friendsOf(me)
        val start = offset(query["page"])
        val end = start + pageSize
        return buildJsonObject {
            put("list", JsonArray(page(ids, start).map { id ->
                val activity = users.getValue(id)["activity"]?.jsonObject
                buildJsonObject {
                    put("user", userInfo(id))
                    put("activity_status", buildJsonObject {
                        put("label", activity ?: buildJsonObject { put("type", 0); put("text", "") })
                        put("sdk_user_id", id)
                    })
                    put("created_time", 0L)
                    put("message_inbox_info", JsonObject(emptyMap()))
                }
            }))
            put("next_page", if (end < ids.size) "$baseUrl/friend/v1/list-by-me?page=$end" else "")
        }
    }

    private fun follow(id: String?, on: Boolean): JsonObject {
        if (id.isNullOrEmpty()) throw RequestError(400, "缺少 sdk_user_id")
        if (id == me) throw RequestError(400, "不能关注自己")
        user(id)
        if (on) follows.add(me to id) else follows.remove(me to id)
        return buildJsonObject {
            put("sdk_user_id", id)
            put("following", (me to id) in follows)
            put("followed_by", (id to me) in follows)
        }
    }

    private fun profile(openId: String, unionId: String): JsonObject {
        val id = users.values.firstOrNull { user ->
            (openId.isNotEmpty() && user["open_id"]?.jsonPrimitive?.content == openId) ||
                (unionId.isNotEmpty() && user["union_id"]?.jsonPrimitive?.content == unionId)
        }?.getValue("sdk_user_id")?.jsonPrimitive?.content ?: throw RequestError(404, "用户不存在")
        val user = users.getValue(id)
        return buildJsonObject {
            put("user", userInfo(id))
            put("background_image", user["background"]?.jsonObject?.let { background ->
                buildJsonObject {
                    put("url", "$baseUrl/avatar/background-$id.png")
                    put("color", background["color"] ?: JsonNull)
                }
            } ?: JsonNull)
            put("friendship", followStatus(id))
            put("spent_tips", user["spent_tips"] ?: JsonPrimitive(""))
            put("achievement", user["achievement"] ?: JsonObject(emptyMap()))
            put("leaderboard", user["leaderboard"] ?: JsonNull)
        }
    }

    private fun message(request: JsonObject, summary: String): JsonObject {
        val target = request["thread_id"]?.jsonPrimitive?.content.orEmpty()
        if (request["thread_type"]?.jsonPrimitive?.content != "user") throw RequestError(400, "不支持的会话类型")
        user(target)
        if (target !in friendsOf(me)) throw RequestError(403, "只能给好友发送消息")
        val id = messageIds.getAndIncrement()
        return buildJsonObject {
            put("message_id", id.toString())
            put("send_message_id", request["send_id"]?.jsonPrimitive?.content.orEmpty())
            put("id", id)
            put("summary", summary)
            put("type", "sharing")
            put("obj_type", "user")
            put("time", System.currentTimeMillis())
            put("user", userInfo(target))
        }
    }

    private fun share(request: JsonObject): JsonObject {
        val item = message(request, request["contents"]?.jsonPrimitive?.content.orEmpty())
        sharedMessages += JsonObject(request + ("message_id" to item.getValue("message_id")))
        return buildJsonObject {
            put("list", buildJsonArray { add(item) })
            put("sendId", request["send_id"] ?: JsonNull)
        }
    }

    private fun send(request: JsonObject): JsonObject {
        val item = message(request, request["contents"]?.jsonPrimitive?.content.orEmpty())
        sentMessages += request
        return buildJsonObject {
            put("message", item)
            put("sendId", request["send_id"] ?: JsonNull)
        }
    }

    private fun sync(request: JsonObject): JsonObject {
        val openId = request["friend_open_id"]?.jsonPrimitive?.content.orEmpty()
        val unionId = request["friend_union_id"]?.jsonPrimitive?.content.orEmpty()
        if (openId.isEmpty() && unionId.isEmpty()) throw RequestError(400, "缺少好友 id")
        syncedRelationships += request
        return JsonObject(emptyMap())
    }

    private fun field(body: String, key: String): String? =
        runCatching { Json.parseToJsonElement(body).jsonObject[key]?.jsonPrimitive?.content }.getOrNull()

    private fun parameters(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate { pair ->
            val key = pair.substringBefore("=")
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val AVATAR = RelationServer::class.java.getResourceAsStream("avatar.png")!!.readBytes()

        fun defaultData(): String =
            RelationServer::class.java.getResourceAsStream("relation-server.json")!!.readBytes().decodeToString()

        /** Starts the server by hand: port (setting relation.server.port, default 8790) and an optional data file. */
        @JvmStatic fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: System.getProperty("relation.server.port", "8790").toInt()
            val data = args.getOrNull(1)?.let { File(it).readText() } ?: defaultData()
            val server = RelationServer(data, port).start()
            println("relation server at ${server.baseUrl}")
        }
    }
}
