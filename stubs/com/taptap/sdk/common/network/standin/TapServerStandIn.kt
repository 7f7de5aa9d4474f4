// Stand-in for the game service's HTTP API: answers provideRetrofit's calls in-process, per-player state in memory.
package com.taptap.sdk.common.network.standin

import com.taptap.sdk.kit.internal.json.TapJson
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

object TapServerStandIn : Interceptor {
    class PlayerState {
        val unlocked: MutableSet<String> = mutableSetOf()
        val steps: MutableMap<String, Int> = mutableMapOf()
        val scores: MutableMap<String, Long> = mutableMapOf()
        var unreadCount = 0
    }

    /** Set only by tests: every call answers 503. */
    @Volatile
    var unavailable = false

    private val openIds = ConcurrentHashMap<String, String>()
    private val players = ConcurrentHashMap<String, PlayerState>()

    /** Called at each sign-in: `Bearer <kid>` then resolves to [openId]. */
    fun issueToken(kid: String, openId: String) {
        openIds[kid] = openId
    }

    fun playerState(openId: String): PlayerState = players.getOrPut(openId) { PlayerState() }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val (code, body) = if (unavailable) error(503, "server_error", "unavailable") else answer(request)
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(if (code == 200) "OK" else "Error")
            .headers(Headers.Builder().add("Date", Date()).build())
            .body(body.toResponseBody("application/json".toMediaType()))
            .build()
    }

    private fun error(code: Int, error: String, msg: String) =
        code to buildJsonObject { put("error", error); put("msg", msg) }.toString()

    private fun answer(request: Request): Pair<Int, String> {
        val openId = request.header("Authorization")?.removePrefix("Bearer ")?.let { openIds[it] }
            ?: return error(401, "unauthorized", "sign-in required")
        val player = playerState(openId)
        val route = "${request.method} ${request.url.encodedPath}"
        return runCatching {
            val json = request.body?.let { b -> Buffer().also { b.writeTo(it) }.readUtf8() }
                ?.let { TapJson.json.parseToJsonElement(it).jsonObject }
            synchronized(player) {
                when (route) {
                    "POST /achievement/v1/unlock" -> {
                        val id = json!!.string("achievementId")
                        200 to achievement(player, id, player.unlocked.add(id))
                    }
                    "POST /achievement/v1/increment" -> {
                        val id = json!!.string("achievementId")
                        player.steps[id] = (player.steps[id] ?: 0) + json["steps"]!!.jsonPrimitive.int
                        200 to achievement(player, id, false)
                    }
                    "POST /leaderboard/v1/scores" -> 200 to buildJsonObject {
                        put("scores", buildJsonArray {
                            json!!["scores"]!!.jsonArray.forEach {
                                val id = it.jsonObject.string("leaderboardId")
                                val score = it.jsonObject["score"]!!.jsonPrimitive.long
                                val best = maxOf(score, player.scores[id] ?: score)
                                player.scores[id] = best
                                add(buildJsonObject { put("leaderboardId", id); put("score", score); put("bestScore", best) })
                            }
                        })
                    }.toString()
                    "GET /feed/v1/reminder-with-user" -> 200 to buildJsonObject {
                        put("openId", openId); put("unreadCount", player.unreadCount)
                    }.toString()
                    else -> error(404, "not_found", "no route $route")
                }
            }
        }.getOrElse { error(400, "bad_request", it.toString()) }
    }

    private fun JsonObject.string(key: String) = this[key]!!.jsonPrimitive.content

    private fun achievement(player: PlayerState, id: String, newlyUnlocked: Boolean) = buildJsonObject {
        put("achievementId", id)
        put("steps", player.steps[id] ?: 0)
        put("unlocked", id in player.unlocked)
        put("newlyUnlocked", newlyUnlocked)
    }.toString()
}
