// Stand-in for the game's server (the real one can't be had): an HTTP server on 127.0.0.1 that
// speaks the app's v4 protocol for real with a key pair of its own. ?r=pubkey gives its public key;
// every POST is opened (version byte 1 as AAD, RSA-OAEP SHA-1 unwrap of the AES-256 key, AES-GCM,
// 4-byte big-endian length, envelope JSON {m, r, t, v, vn, b, p, f}, then the file bytes) and
// answered iv + AES-GCM({c, d}) with AAD 2. Routes: register, plate, state, profile; a missing or
// unknown token answers c=401, an unknown route c=404. Everything it answers is built from what it
// was sent and keeps in memory.
// Start alone: GameServer(port, debugFrames).start(), or main(port [debug_frames]).
package ru.nordavex.host

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class GameServer(port: Int = 0, private val debugFrames: Boolean = false) {
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private var http: HttpServer? = null
    private val rnd = SecureRandom()

    /** A player: the device that registered, its profile and its finds. */
    class Player(val deviceId: String, val refCode: String?) {
        val profile = JSONObject()
        val finds = ArrayList<JSONObject>()
    }

    /** token -> player */
    val players = LinkedHashMap<String, Player>()
    /** Every route the server was asked for, in order. */
    val log = ArrayList<String>()

    var port: Int = port; private set
    val url: String get() = "http://127.0.0.1:$port/api.php"

    /** Listens on the port (a free one the first time when 0); after [stop] it starts again on the same port, keys and players kept. */
    fun start(): GameServer {
        val h = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        h.createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.sendResponseHeaders(500, -1) }; ex.close() }
        h.start()
        http = h
        port = h.address.port
        return this
    }

    fun stop() = http?.stop(0)

    /** Drops every token, as a server that forgot its sessions would. */
    @Synchronized fun forgetTokens() {
        val kept = players.values.toList()
        players.clear()
        kept.forEach { players["stale-" + UUID.randomUUID()] = it }
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.query?.split("&")?.contains("r=pubkey") == true) {
            val pub = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
            return send(ex, JSONObject().put("pubkey", pub).toString().toByteArray())
        }
        val blob = ex.requestBody.readBytes()
        if (ex.requestMethod != "POST" || blob.isEmpty() || blob[0] != 1.toByte())
            return send(ex, JSONObject().put("error", "sealed POST expected").toString().toByteArray(), 400)
        val rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        val wrapped = 256
        val key = rsa.doFinal(blob, 1, wrapped)
        val aes = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob, 1 + wrapped, 12))
            updateAAD(byteArrayOf(1))
        }
        val inner = DataInputStream(ByteArrayInputStream(aes.doFinal(blob, 1 + wrapped + 12, blob.size - 1 - wrapped - 12)))
        val envBytes = ByteArray(inner.readInt()).also { inner.readFully(it) }
        val env = JSONObject(String(envBytes, Charsets.UTF_8))
        val files = LinkedHashMap<String, ByteArray>()
        env.optJSONArray("f")?.let { fs ->
            for (i in 0 until fs.length()) fs.getJSONObject(i).let { files[it.getString("n")] = ByteArray(it.getInt("l")).also(inner::readFully) }
        }
        val reply = synchronized(this) { route(env, files) }
        val iv = ByteArray(12).also(rnd::nextBytes)
        val out = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(byteArrayOf(2))
        }
        send(ex, iv + out.doFinal(reply.toString().toByteArray(Charsets.UTF_8)))
    }

    private fun send(ex: HttpExchange, body: ByteArray, code: Int = 200) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun answer(c: Int, d: JSONObject) = JSONObject().put("c", c).put("d", d)

    private fun route(env: JSONObject, files: Map<String, ByteArray>): JSONObject {
        val route = env.optString("r")
        log += route
        val body = env.opt("b").let { if (it is String) JSONObject(it) else JSONObject() }
        if (route == "register") {
            val dev = body.optString("device_id")
            if (dev.isEmpty()) return answer(400, JSONObject().put("error", "device_id missing"))
            val token = UUID.randomUUID().toString()
            // the same device gets its player back under a new token
            val old = players.entries.firstOrNull { it.value.deviceId == dev }
            old?.let { players.remove(it.key) }
            players[token] = old?.value ?: Player(dev, body.optString("ref_code").ifEmpty { null })
            return answer(200, JSONObject().put("token", token))
        }
        if (route !in setOf("plate", "state", "profile")) return answer(404, JSONObject().put("error", "unknown route $route"))
        val player = players[env.optString("t")] ?: return answer(401, JSONObject().put("error", "unknown token"))
        return when (route) {
            "plate" -> {
                val p = env.optJSONObject("p") ?: JSONObject()
                if (p.optString("plate").isEmpty()) return answer(400, JSONObject().put("error", "plate missing"))
                val find = JSONObject(p.toString()).put("uuid", p.optString("client_uuid"))
                    .put("files", JSONObject().also { fj -> files.forEach { (n, b) -> fj.put(n, b.size) } })
                player.finds += find
                answer(200, JSONObject().put("ok", true).put("uuid", find.getString("uuid")).put("finds", player.finds.size))
            }
            "profile" -> {
                for (f in listOf("name", "city", "avatar")) body.optString(f).takeIf { it.isNotEmpty() }?.let { player.profile.put(f, it) }
                answer(200, JSONObject().put("ok", true))
            }
            else -> {
                val finds = JSONArray()
                player.finds.asReversed().forEach { finds.put(JSONObject().put("uuid", it.getString("uuid")).put("plate", it.optString("plate"))) }
                val n = player.finds.size
                answer(200, JSONObject()
                    .put("name", player.profile.optString("name", "Игрок"))
                    .put("city", player.profile.optString("city"))
                    .put("ava", player.profile.optString("avatar", "🙂"))
                    .put("balance", n * 10)
                    .put("level", JSONObject().put("i", n / 10).put("name", "Уровень ${n / 10 + 1}"))
                    .put("streakDay", player.finds.map { it.optLong("client_ts", it.optLong("queued_ts")) / 86_400_000 }.distinct().size)
                    .put("finds", finds)
                    .put("refCode", player.refCode ?: JSONObject.NULL)
                    .put("rules", JSONObject().put("debug_frames", debugFrames)))
            }
        }
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val s = GameServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) == "debug_frames").start()
            println("game server stand-in on ${s.url}")
        }
    }
}
