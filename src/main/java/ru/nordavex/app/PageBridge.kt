/*
 * Exposes app functions to the WebView page as the object NH. Quick calls return a JSON string
 * directly. Calls that take an id run on one background thread and answer later through onNative
 * with that id, so the page can match replies to requests. attach must run first: it sets the page
 * used for every callback, forwards upload and video job listeners as events, and loads the
 * bundled page.
 */
package ru.nordavex.app

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Мост страницы (window.NH): настройки, запросы к серверу через [Offline], очередь, миниатюры,
 * снимки, клипы и статистика. Строки на входе и выходе; работа с диском и сетью идёт в фоне и
 * отвечает через window.onNative(id, значение), события — через window.onEvent(тип, данные).
 */
class PageBridge(private val act: HuntActivity, private val settings: GameSettings) {
    /**
     * A single thread, so background requests run one at a time in call order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val offline = Offline(act, Api(act))
    private lateinit var page: WebView

    @SuppressLint("SetJavaScriptEnabled")
    fun attach(web: WebView) {
        page = web
        web.settings.javaScriptEnabled = true
        web.setBackgroundColor(Color.TRANSPARENT)
        web.addJavascriptInterface(this, "NH")
        UploadQueue.get(act).listener = { plate, r ->
            event("upload", JSONObject().put("plate", plate).put("code", r.code).put("ok", r.ok).put("error", if (r.ok) null else r.error))
        }
        UploadQueue.get(act).onDrained = { event("drained", JSONObject()) }
        VideoJobs.listener = { kind, j -> event(kind, j) }
        web.loadUrl("file:///android_asset/index.html")
    }

    /**
     * evaluateJavascript must run on the WebView's thread, so calls from background threads are
     * posted to it. The window.x&& guards in the scripts skip calls when the page has no such
     * handler.
     */
    private fun js(code: String) = page.post { page.evaluateJavascript(code, null) }

    private fun event(kind: String, data: Any) = js("window.onEvent&&onEvent(${JSONObject.quote(kind)},$data)")

    /** Фоновая работа; ответ — JSON-значение (объект, массив или строка в кавычках). */
    private fun later(id: Int, work: () -> String) = io.execute {
        // A failed task still answers its id, with an object holding an error field.
        val v = runCatching(work).getOrElse { CrashLog.error("мост страницы", it); JSONObject().put("error", it.toString()).toString() }
        js("window.onNative&&onNative($id,$v)")
    }

    @JavascriptInterface fun settings(): String = settings.toJson().toString()
    @JavascriptInterface fun set(key: String, raw: String): String { settings.set(key, raw); return settings() }
    @JavascriptInterface fun reset(): String { settings.reset(); return settings() }
    @JavascriptInterface fun perf(): String = GameSettings.perf(act)
    @JavascriptInterface fun cmp(): String = GameSettings.cmp(act)
    @JavascriptInterface fun status(): String = act.status().toString()
    @JavascriptInterface fun cancelClip() = VideoJobs.cancel()

    @JavascriptInterface fun device(id: Int) = later(id) { settings.device().toString() }
    @JavascriptInterface fun request(id: Int, method: String, route: String, body: String?) = later(id) {
        val (code, text) = offline.request(method, route, body)
        // The reply body is parsed as a JSON object before wrapping. A body that is not an object
        // throws and is answered as an error.
        JSONObject().put("code", code).put("body", JSONObject(text)).toString()
    }
    @JavascriptInterface fun pending(id: Int) = later(id) { UploadQueue.get(act).pendingList().toString() }
    @JavascriptInterface fun thumb(id: Int, uuid: String) = later(id) { JSONObject.quote(Thumbs.get(act, uuid)) }
    @JavascriptInterface fun photos(id: Int, uuid: String) = later(id) { Photos.get(act, uuid).toString() }
    @JavascriptInterface fun clips(id: Int) = later(id) { Clips.list(act, settings.prefs.clipsMaxGb) }
    @JavascriptInterface fun deleteClip(id: Int, clip: String) = later(id) {
        // After deleting, the refreshed clip list is the reply.
        Clips.delete(act, clip); Clips.list(act, settings.prefs.clipsMaxGb)
    }
    /**
     * Runs on the same thread without a reply. Results reach the page only through VideoJobs
     * listener events.
     */
    @JavascriptInterface fun analyzeClip(clip: String) = io.execute { VideoJobs.analyzeClip(act, clip) }
}
