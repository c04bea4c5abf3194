package ru.nordavex.app

import org.json.JSONObject

/** Код ответа сервера (0 — ответа нет) и JSON-данные ответа, если они есть. */
class ApiResult(val code: Int, val json: JSONObject?) {
    /**
     * A 2xx code without a "d" object still counts as a failure.
     */
    val ok: Boolean get() = code in 200..299 && json != null
    /**
     * The server's "error" text takes priority over the generic messages.
     */
    val error: String get() = json?.optString("error")?.takeIf { it.isNotEmpty() }
        ?: if (code == 0) "Нет связи с сервером" else "Ошибка сервера ($code)"
}
