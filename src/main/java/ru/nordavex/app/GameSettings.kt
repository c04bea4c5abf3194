package ru.nordavex.app

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.util.Size

import org.json.JSONArray
import org.json.JSONObject

import ru.evnefen.app.Accel
import ru.evnefen.app.CameraCatalog
import ru.evnefen.app.Lens
import ru.evnefen.app.Prefs

import kotlin.math.abs

// Мост настроек: Prefs + собственные SharedPreferences (vibro).
// JSON-снимок настроек + device-запрос (каталог линз, ускорители, устройство).
// set применяет значения через сеттеры Prefs, предварительно сузив тип и диапазон.
class GameSettings(private val ctx: Context) {
    val prefs = Prefs(ctx)
    private val sp = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var vibro: Boolean
        get() = sp.getBoolean("vibro", false)
        set(v) { sp.edit().putBoolean("vibro", v).apply() }

    init {
        // Одноразовый seed: при первом запуске — сброс к значениям по умолчанию.
        if (!sp.getBoolean("nh_seeded", false)) reset()
        // Однократно выключить запись; флаг ставится один раз, дальше режим меняется в настройках.
        if (!sp.getBoolean("nh_rec_off", false)) {
            prefs.recordMode = "off"; sp.edit().putBoolean("nh_rec_off", true).apply()
        }
        // Вибро выключена по умолчанию: однократный сброс; дальше set() vibro=true
        // пишет прямо в 'vibro', не трогая этот ключ.
        if (!sp.getBoolean("nh_vibro_off", false)) {
            sp.edit().putBoolean("vibro", false).putBoolean("nh_vibro_off", true).apply()
        }
        // Порог детекции и минимум чтений выставляются при каждом запуске.
        prefs.detConf = 0.30f
        prefs.minReads = 2
    }

    // Полный сброс настроек к значениям по умолчанию; флаги однократных миграций помечаются выполненными.
    fun reset() {
        // Clearing removes vibro and all one-time flags from this file. A missing vibro reads as
        // false, and the flags are written again below.
        sp.edit().clear().apply()
        prefs.quickReads = 2
        prefs.quickConf = 0.9f
        prefs.saveCar = true
        prefs.recordMode = "off"
        sp.edit().putBoolean("nh_seeded", true).putBoolean("nh_rec_off", true).putBoolean("nh_vibro_off", true).apply()
        prefs.detConf = 0.3f
        prefs.minReads = 2
    }

    // ── device: каталог линз/размеров + accel.
    fun device(): JSONObject {
        val lenses = CameraCatalog.lenses(ctx)
        val fov = CameraCatalog.mainFov(lenses)
        val arr = JSONArray()
        for (l in lenses) {
            // Подпись линзы делится по « · »: первые две части — title, остальное — sub.
            val parts = l.title(fov).split(" · ")
            // Размеры: 16:9 + 4:3, ≥640w, без повторов, до 14.
            val sizes = l.sizes.filter { s ->
                val r = s.width.toFloat() / s.height
                // A 3% ratio tolerance keeps 1920x1080 (1.778) and 640x480 (1.333) but drops
                // 2560x1080 (2.37). Sizes narrower than 640 are dropped.
                s.width >= 640 && (abs(r - 16f / 9f) < 0.03f || abs(r - 4f / 3f) < 0.03f)
            }.distinctBy { it.width.toString() + "x" + it.height }.take(14)
            arr.put(JSONObject()
                .put("id", l.id)
                .put("title", parts.take(2).joinToString(" · "))
                .put("sub", parts.drop(2).joinToString(" · "))
                .put("back", l.back)
                .put("fov", l.hFovDeg.toDouble())
                .put("mm", l.focalMm.toDouble())
                // Диапазон зума линзы; null, если его нет.
                .put("zoom", l.zoomRange?.let { JSONArray().put(it.start.toDouble()).put(it.endInclusive.toDouble()) }
                    ?: JSONObject.NULL)
                .put("sizes", JSONArray(sizes.map { it.width.toString() + "x" + it.height }))
                .put("highRes", JSONArray(sizes.filter { it in l.highRes }
                    .map { it.width.toString() + "x" + it.height })))
        }
        // Свободное место на разделе с файлами приложения, ГБ.
        val free = StatFs(ctx.filesDir.path).availableBytes / (1024.0 * 1024 * 1024)
        // When there is no main field of view, 0.0 is reported.
        return JSONObject().put("lenses", arr).put("mainFov", fov?.toDouble() ?: 0.0)
            .put("accels", JSONArray(Accel.available().map { it.name }))
            .put("npu", false)
            .put("abi", Build.SUPPORTED_ABIS.firstOrNull() ?: "")
            .put("cores", Runtime.getRuntime().availableProcessors())
            .put("freeGb", free)
    }

    // ── snapshot ────────────────────────────────────────────────────────────
    fun toJson(): JSONObject = JSONObject()
        .put("camera", prefs.cameraId.ifEmpty { defaultCamera() })
        .put("resolution", prefs.resolution.ifEmpty { "1920x1080" })
        .put("zoom", r2(prefs.zoom))
        .put("maxFps", prefs.maxFps)
        .put("accel", prefs.accel.name)
        .put("threads", prefs.threads)
        .put("tiles", prefs.tiles)
        .put("eco", prefs.eco)
        .put("detInt8", prefs.detInt8)
        .put("detConf", r2(prefs.detConf))         // порог детекции
        .put("minReads", prefs.minReads)           // минимум чтений
        .put("quickReads", prefs.quickReads)       // быстрый min: 0..10, 1 поднимается до 2
        .put("quickConf", r2(prefs.quickConf))     // порог быстрого min
        .put("minPlateW", prefs.minPlateW)
        .put("repeatMin", prefs.repeatMin)    // мин перед повторной
        .put("saveCar", true)                 // «авто целиком» всегда вкл (без тоггла)
        .put("keepScreen", prefs.keepScreenOn)
        .put("sound", prefs.sound)
        .put("vibro", vibro)
        // Запись клипа (off|motion|always) + чувствительность движения.
        .put("recordMode", prefs.recordMode)
        .put("motionSens", prefs.motionSens)
        .put("postRoll", prefs.postRollSec)   // сек хвоста (1..300)
        .put("maxClipMin", prefs.maxClipMin)    // потолок длины клипа, мин (1..60)
        .put("recordQuality", prefs.recordQuality)  // качество клипа SD|HD|FHD|UHD
        .put("clipsMaxGb", prefs.clipsMaxGb)        // бюджет папки клипов (1..200)
        .put("dropStill", prefs.dropStill)

    /**
     * The preferred camera is a back lens without a physicalId, then the first lens. With no
     * lenses at all it falls back to "0".
     */
    private fun defaultCamera(): String =
        CameraCatalog.lenses(ctx).let { ls -> (ls.firstOrNull { it.back && it.physicalId == null } ?: ls.firstOrNull())?.id } ?: "0"

    // Круг: точно сохраняемые числа, без float-мусора (0.6 не 0.6000000238418579).
    private fun r2(v: Float): Double = Math.round(v * 100).toDouble() / 100

    // ── set: гейт по ключу, clamp перед сеттерами ───────────────────────────
    fun set(key: String, raw: String) {
        // Wrapping raw in brackets lets JSONArray parse one bare JSON value, so strings must
        // arrive quoted: "0" is a String, 0 is an Integer and fails the String casts below.
        // Unparseable input is dropped without an error.
        val v = runCatching { JSONArray("[$raw]").get(0) }.getOrNull() ?: return
        when (key) {
            "camera" -> { val id = v as? String ?: return
                // A camera id not in the current catalog is ignored.
                if (CameraCatalog.lenses(ctx).none { it.id == id }) return
                prefs.cameraId = id }
            "resolution" -> { val r = v as? String ?: return
                // Only the size format is checked, not whether any lens supports it.
                if (CameraCatalog.parseSize(r) != null) prefs.resolution = r }
            "zoom" -> v.clampF(0.5f, 30f)?.let { prefs.zoom = it }
            "maxFps" -> v.clampI(0, 60)?.let { prefs.maxFps = it }
            "accel" -> { val n = v as? String ?: return
                // Only accelerators reported as available on this device can be stored.
                Accel.available().firstOrNull { it.name == n }?.let { prefs.accel = it } }
            // Потоки (1..8).
            "threads" -> v.clampI(1, 8)?.let { prefs.threads = it }
            "tiles" -> { val m = v as? String ?: return
                if (m in setOf("auto", "on", "off")) prefs.tiles = m }
            "eco" -> { val b = v as? Boolean ?: return; prefs.eco = b }
            "detInt8" -> { val b = v as? Boolean ?: return; prefs.detInt8 = b }  // INT8-детектор
            "quickReads" -> v.clampI(0, 10)?.let { prefs.quickReads = if (it == 1) 2 else it }  // 1 → 2
            "quickConf" -> v.clampF(0.5f, 1.0f)?.let { prefs.quickConf = it }
            "minPlateW" -> v.clampI(16, 400)?.let { prefs.minPlateW = it }
            "repeatMin" -> v.clampI(0, 1440)?.let { prefs.repeatMin = it }
            "keepScreen" -> { val b = v as? Boolean ?: return; prefs.keepScreenOn = b }
            "sound" -> { val b = v as? Boolean ?: return; prefs.sound = b }
            "vibro" -> { val b = v as? Boolean ?: return; vibro = b }
            "recordMode" -> { val m = v as? String ?: return
                if (m in setOf("off", "motion", "always")) prefs.recordMode = m }
            "motionSens" -> v.clampI(0, 2)?.let { prefs.motionSens = it }
            "postRoll" -> v.clampI(1, 300)?.let { prefs.postRollSec = it }             // сек хвоста
            "maxClipMin" -> v.clampI(1, 60)?.let { prefs.maxClipMin = it }             // потолок длины клипа
            "recordQuality" -> { val q = v as? String ?: return
                if (q in setOf("SD", "HD", "FHD", "UHD")) prefs.recordQuality = q }
            "clipsMaxGb" -> v.clampI(1, 200)?.let { prefs.clipsMaxGb = it }
            "dropStill" -> { val b = v as? Boolean ?: return; prefs.dropStill = b }
        }
    }

    // Сузить тип до Number и ограничить диапазоном. Не-числа → null.
    private fun Any?.clampI(lo: Int, hi: Int): Int? = (this as? Number)?.toInt()?.coerceIn(lo, hi)
    private fun Any?.clampF(lo: Float, hi: Float): Float? = (this as? Number)?.toFloat()?.coerceIn(lo, hi)

    companion object {
        private const val PREFS = "hunt_stats"

        // Перф прошлой смены: хранится JSON-строкой, "{}" если ещё нет.
        fun savePerf(ctx: Context, j: JSONObject) =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("perf", j.toString()).apply()
        fun perf(ctx: Context): String =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("perf", "{}") ?: "{}"

        // Сравнение сетапов: накопление номеров и минут по ключу сетапа.
        fun addCmp(ctx: Context, setup: String, plates: Int, minutes: Double) {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // If the stored JSON is unreadable, counting starts again from an empty object and
            // earlier totals are overwritten.
            val o = runCatching { JSONObject(sp.getString("cmp", "{}")!!) }.getOrNull() ?: JSONObject()
            val s = o.optJSONObject(setup) ?: JSONObject()
            // A missing n or minutes counts as zero, so the first call for a setup stores exactly
            // the given values.
            s.put("n", s.optInt("n") + plates).put("minutes", s.optDouble("minutes", 0.0) + minutes)
            o.put(setup, s)
            sp.edit().putString("cmp", o.toString()).apply()
        }
        fun cmp(ctx: Context): String {
            val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val o = runCatching { JSONObject(sp.getString("cmp", "{}")!!) }.getOrNull() ?: JSONObject()
            val arr = JSONArray()
            for (k in o.keys()) {
                // addCmp only ever writes objects under each key, which getJSONObject relies on.
                val s = o.getJSONObject(k)
                // Minutes are rounded to a whole number, for example 12.6 becomes 13.
                arr.put(JSONObject().put("setup", k).put("n", s.optInt("n")).put("minutes", Math.round(s.optDouble("minutes", 0.0))))
            }
            return arr.toString()
        }
    }
}
