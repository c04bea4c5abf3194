/*
 * Sends every request as one encrypted binary POST to a single configurable server URL, with the
 * HTTP method and route carried inside a JSON envelope. Callers use call or sendPlate, which first
 * get a session token through ensureToken and then pass the request to http. http obtains the
 * server's public key from serverKey, seals the packed request with Crypto and opens the reply
 * with the key that seal returned. Token, salt, cached key and referral code all live in the "nh"
 * preferences.
 */
package ru.nordavex.app

import android.content.Context
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import java.security.PublicKey
import org.json.JSONObject

/**
 * Клиент протокола v4: каждый запрос — зашифрованный бинарный пакет,
 * сессия на токене; токен перевыпускается после ответа 401.
 */
class Api(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("nh", Context.MODE_PRIVATE)

    // Адрес сервера — настройка "server" в этих же prefs; по умолчанию основной адрес.
    var server: String
        get() = prefs.getString("server", null) ?: "https://api.service.example/api.php"
        set(v) { prefs.edit().putString("server", v).apply() }

    /**
     * The token is stored under "token_" plus server.hashCode(), so changing server reads a
     * separate, possibly null, token. The setter is private, so only ensureToken and the 401 paths
     * change it.
     */
    var token: String?
        get() = prefs.getString("token_" + server.hashCode(), null)
        private set(v) { prefs.edit().putString("token_" + server.hashCode(), v).apply() }

    var pendingRef: String?
        get() = prefs.getString("ref", null)
        set(v) { prefs.edit().putString("ref", v).apply() }   // реферальный код, уходит при регистрации

    /** Стабильный идентификатор устройства: SHA-256 от ANDROID_ID и локальной случайной соли,
     *  первые 40 hex-символов. */
    private fun deviceId(): String {
        // A null ANDROID_ID is hashed as an empty string. The salt is created once and persisted,
        // so the id stays the same until the preferences are cleared.
        val android = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        var salt = prefs.getString("salt", null)
        if (salt == null) { salt = java.util.UUID.randomUUID().toString(); prefs.edit().putString("salt", salt).apply() }
        val raw = "$android:$salt"
        // A SHA-256 digest gives 64 hex characters, and take(40) keeps the first 40.
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(40)
    }

    fun ensureToken(): ApiResult? {                 // null — токен уже есть, иначе результат регистрации
        if (token != null) return null
        val body = JSONObject().put("device_id", deviceId())
        pendingRef?.let { body.put("ref_code", it) }
        // auth = false keeps call from re-entering ensureToken while registering.
        val res = call("POST", "register", body.toString(), auth = false)
        // ok already guarantees json is non-null, so the !! cannot fail here.
        if (res.ok) { token = res.json!!.getString("token"); pendingRef = null }  // реферальный код использован
        return res
    }

    fun call(method: String, route: String, jsonBody: String? = null, auth: Boolean = true): ApiResult {
        // A failed registration is returned as is. A null result (token already present) or a
        // successful one lets the request proceed.
        if (auth) { val pre = ensureToken(); if (pre != null && !pre.ok) return pre }
        val r = http(method, route, auth, jsonBody)
        // http reports any non-200 HTTP status as code 0, so this 401 is the "c" field of the
        // decrypted reply. The 401 result is still returned after re-registering, so the caller
        // must retry.
        if (r.code == 401 && auth) { token = null; ensureToken() }
        return r
    }

    /** Отправка номера: поля и существующие файлы снимков в одном зашифрованном пакете. */
    fun sendPlate(fields: Map<String, String>, plateJpg: File?, carJpg: File?, frameJpg: File? = null): ApiResult {
        val pre = ensureToken(); if (pre != null && !pre.ok) return pre
        // Files that are null or missing on disk are dropped. The plate, car, frame order is kept
        // for both the envelope entries and the appended bytes.
        val files = listOf("plate_jpg" to plateJpg, "car_jpg" to carJpg, "frame_jpg" to frameJpg)
            .mapNotNull { (n, f) -> if (f != null && f.exists()) n to f.readBytes() else null }
        val r = http("POST", "plate", true, null, fields, files)
        if (r.code == 401) { token = null; ensureToken() }   // как в call: очередь повторит с новым токеном
        return r
    }

    private fun serverKey(): PublicKey? {
        // Ключ сервера: встроенный для основного адреса, иначе из кеша или запросом r=pubkey.
        if (server == "https://api.service.example/api.php") return Crypto.publicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA+1b+yy6FqHKgAN+TQImBkq9UAx68cUywlYskI/UZL7neNtSjjWQa39kteunU8jgkziQqUEiA3CWXDXx2LrmWt/ZN+GusuIg0o3TSN/LYN93gnjCRc0+nOFY6PPU1Be+1fx2kIKqQyFk635KSu4GZFbpAEJhcUBAHa3/68TRTKYr5t3VWFtL86bcayBCR0d+WGA2CtH4Mj9gilnbrwcyzvF95146wVP5ffPoYz1a5bKZdDAlPIj769UaLg9VAsUcc7Clpt7cVc89ibtcrkuXtSpG42ciP3YVJW9PPldGOe5ePDEvM8mWlXNi0xOjq9fI+MtWS1orl+P1vOfYuVSmt9wIDAQAB")
        val ck = "pub_" + server.hashCode()
        prefs.getString(ck, null)?.let { return Crypto.publicKey(it) }
        // Appends the query with "&" when the URL already has one, otherwise with "?".
        val url = java.net.URL(server + (if (server.contains("?")) "&" else "?") + "r=pubkey")
        val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 20000
        }
        val body = try {
            // Returning from inside try still runs the finally block, so the connection is
            // disconnected.
            if (conn.responseCode != 200) return null
            conn.inputStream.bufferedReader().use { JSONObject(it.readText()).optString("pubkey") }
        } finally { conn.disconnect() }
        // Strips PEM header and footer lines and blank lines, then joins the base64 lines into one
        // string.
        val b64 = body.lines().filter { !it.isBlank() && !it.startsWith("-----") }.joinToString("")
        if (b64.isEmpty()) return null
        val pk = Crypto.publicKey(b64); prefs.edit().putString(ck, b64).apply(); return pk   // кешируем по адресу сервера
    }

    private fun http(method: String, route: String, auth: Boolean, jsonBody: String?,
                     fields: Map<String, String>? = null, files: List<Pair<String, ByteArray>> = emptyList()): ApiResult {
        return try {
            // Code 0 with no JSON makes ApiResult.error show the no-connection message.
            val pub = serverKey() ?: return ApiResult(0, null)      // нет ключа сервера → нечем шифровать
            // "t" carries the token only for authenticated calls. "f" lists each file's name and
            // byte length in the same order the bytes are appended.
            val env = JSONObject().put("m", method).put("r", route)
                .put("t", if (auth) token ?: JSONObject.NULL else JSONObject.NULL)
                .put("v", 4).put("vn", "0.4")
                .put("b", jsonBody ?: JSONObject.NULL)
                .put("p", JSONObject(fields ?: emptyMap<String, String>()))
                .put("f", org.json.JSONArray().also { arr -> files.forEach { arr.put(JSONObject().put("n", it.first).put("l", it.second.size)) } })
            val envJson = env.toString().toByteArray(Charsets.UTF_8)
            val inner = java.io.ByteArrayOutputStream().apply {
                // The layout is a 4-byte big-endian envelope length, then the envelope, then the
                // file bytes. For example, a 120-byte envelope with files of 3000 and 500 bytes
                // gives 3624 bytes before sealing.
                write(java.nio.ByteBuffer.allocate(4).putInt(envJson.size).array())
                write(envJson); files.forEach { write(it.second) }
            }.toByteArray()
            val (key, body) = Crypto.seal(pub, inner)
            val url = java.net.URL(server)
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 8000; readTimeout = 20000
                doOutput = true; setRequestProperty("Content-Type", "application/octet-stream")
                setFixedLengthStreamingMode(body.size)
            }
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // errorStream can be null, in which case an empty body is used.
            val s = if (code < 400) conn.inputStream else conn.errorStream
            val raw = s?.use { it.readBytes() } ?: ByteArray(0)
            conn.disconnect()
            // Non-200 bodies are parsed as plain JSON, not decrypted. Unparsable bodies yield null
            // json.
            if (code != 200) return ApiResult(0, runCatching { JSONObject(raw.toString(Charsets.UTF_8)) }.getOrNull())
            val resp = Crypto.open(key, raw)                        // ответ зашифрован ключом из seal
            val j = JSONObject(resp.toString(Charsets.UTF_8))
            // "c" is the application status code, and "d" is an optional data object.
            ApiResult(j.getInt("c"), j.optJSONObject("d"))
        } catch (e: Exception) { ApiResult(0, null) }  // любая ошибка сети или разбора
    }
}
