/*
 * Wraps Api calls so that the app keeps working without a network. Successful GET replies are
 * cached in SharedPreferences under a key derived from the server. When the network fails, GETs
 * are answered from that cache, state falls back to a first-run stub, and profile edits are stored
 * and resent before the next request. Every other call gets a 503. decorate adds offline flags and
 * pending uploads, marks finds that have local thumbnails, and overlays any queued profile onto
 * state.
 */
package ru.nordavex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Локальный слой на случай, когда нет сети.

    GET → последние закэшированные ответы; state → кэш или заглушка первого запуска;
    профиль откладывается до появления сети; прочие запросы получают отказ 503. */
class Offline(ctx: Context, private val api: Api) {
    /**
     * Holds "<key>:<route>" replies with a ":at" timestamp, the queued profile "profile_<key>",
     * and the debug_frames flag.
     */
    private val sp = ctx.getSharedPreferences("nh_cache", Context.MODE_PRIVATE)
    private val queue = UploadQueue.get(ctx)
    private val app = ctx.applicationContext
    /**
     * Recomputed on every access, so each server URL gets its own cache entries and queued
     * profile.
     */
    private val key get() = api.server.hashCode().toString()

    /**
     * Restores the last debug_frames value from state rules before any request is made.
     */
    init { FindPhotos.sendFrames = sp.getBoolean("debug_frames", false) }

    /** Нет ответа сети или ошибка сервера 5xx. */
    fun isNetFail(r: ApiResult) = r.code == 0 || r.code >= 500

    fun request(method: String, route: String, body: String?): Pair<Int, String> {
        // отложенный профиль уезжает первым
        pendingProfile()?.let {
            // The queued profile is dropped on success or on any non-network reply such as 4xx, so
            // only network or 5xx failures keep it for a retry; the current request proceeds
            // either way.
            val r = call("POST", "profile", it)
            if (r.ok || !isNetFail(r)) sp.edit().remove("profile_$key").apply()
        }
        val r = call(method, route, body)
        // Every reply that is not a network failure, including 4xx, is passed through to the
        // caller.
        if (!isNetFail(r)) {
            if (r.ok) {
                queue.kick()
                // Only successful GETs are cached, and the timestamp later becomes cachedAt.
                if (method == "GET") sp.edit().putString("$key:$route", r.json.toString())
                    .putLong("$key:$route:at", System.currentTimeMillis()).apply()
            }
            // When there is no JSON body, an object carrying r.error is returned instead.
            val reply = (r.json ?: JSONObject().put("error", r.error)).let { js ->
                    if (r.ok && route == "state") {
                        decorate(js, false)
                        // debug_frames is applied and persisted only when rules contain the key;
                        // otherwise the previous value stays.
                        js.optJSONObject("rules")?.takeIf { it.has("debug_frames") }?.let {
                            FindPhotos.sendFrames = it.optBoolean("debug_frames")
                            sp.edit().putBoolean("debug_frames", FindPhotos.sendFrames).apply()
                        }
                    }
                    js
                }.toString()
            return r.code to reply
        }
        // нет сети: отвечаем из кэша, заглушкой или отказом
        return when {
            // Offline, state never fails: the cached or stub object is returned with code 200 and
            // offline=true.
            route == "state" -> 200 to decorate(cached(route) ?: firstRun(), true).toString()
            // A GET with no cache leaves through the elvis return as a 503; a cached reply is
            // returned as 200 with cachedAt and offline added.
            method == "GET" -> (cached(route) ?: return 503 to JSONObject()
                .put("error", "Нет связи — данные появятся, когда телефон подключится к интернету")
                .put("offline", true).toString()).put("offline", true).let {
                200 to it.toString()
            }
            route == "profile" -> { // свой профайл — локально «уже поменян»
                // A newer edit overwrites any earlier queued profile, and a null body is stored as
                // "{}".
                sp.edit().putString("profile_$key", body ?: "{}").apply()
                200 to JSONObject().put("ok", true).put("queued", true).put("offline", true).toString()
            }
            else -> 503 to JSONObject().put("error", "Нет связи. Заберите награду, когда появится интернет — она никуда не денется").put("offline", true).toString()
        }
    }

    /**
     * Corrupt JSON counts as no cache, and cachedAt is 0 when the timestamp is missing.
     */
    private fun cached(route: String): JSONObject? =
        sp.getString("$key:$route", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.put("cachedAt", sp.getLong("$key:$route:at", 0))

    /** After a 401 [Api.call] has registered again; the request is repeated once. */
    private fun call(method: String, route: String, body: String?) =
        api.call(method, route, body).let { if (it.code == 401) api.call(method, route, body) else it }

    private fun pendingProfile() = sp.getString("profile_$key", null)

    /**
     * Mutates the given object and returns it.
     */
    private fun decorate(st: JSONObject, offline: Boolean): JSONObject {
        st.put("offline", offline).put("pending", queue.pendingList())
        // помечаем находки, чьи миниатюры есть на телефоне
        val finds = st.optJSONArray("finds")
        if (finds != null) for (i in 0 until finds.length()) finds.optJSONObject(i)?.let {
            it.put("local", Thumbs.has(app, it.optString("uuid")))
        }
        pendingProfile()?.let {
            runCatching { JSONObject(it) }.getOrNull()?.let { pp ->
                for (f in listOf("name", "city")) (pp.optString(f).takeIf(String::isNotEmpty))?.let { st.put(f, it) }
                pp.optString("avatar").takeIf(String::isNotEmpty)?.let { st.put("ava", it) }
                st.put("profileQueued", true)
            }
        }
        // Offline, serverTime and today (yyyy-MM-dd) come from the device clock.
        if (offline) st.put("serverTime", System.currentTimeMillis())
            .put("today", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        return st
    }

    /** Заглушка состояния для телефона, ещё не получавшего данных с сервера. */
    private fun firstRun() = JSONObject()
        .put("noAccount", true).put("name", "Хомяк").put("ava", "🐹")
        .put("city", "").put("code", "")
        .put("balance", 0).put("earnedAll", 0)
        .put("level", JSONObject().put("i", 0).put("name", "Новичок").put("mult", 1.0)
            .put("need", 0).put("next", JSONObject().put("name", "Наблюдатель").put("need", 10_000)))
        .put("streakDay", 1).put("claimedToday", false).put("combo", JSONArray())
        .put("comboRegions", JSONArray()).put("tasks", JSONObject()).put("days", JSONObject())
        .put("finds", JSONArray()).put("refs", JSONArray()).put("refMilestones", 0)
        .put("feed", JSONArray()).put("dailyLimit", 10_000)
        .put("streakRewards", JSONArray(listOf(50, 60, 70, 85, 95, 110, 120)))
        .put("taskRewards", JSONObject()).put("rules", JSONObject())
}
