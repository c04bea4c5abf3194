/*
 * Keeps the app's user settings in a private SharedPreferences file called "settings" and turns
 * the recognition settings into a RecConfig. Each property has its own key and a default value. A
 * getter reads the stored value on every access, so nothing is cached in memory. A setter writes
 * one key through apply(). recConfig() copies the current values into a new RecConfig object,
 * which the recognition code then uses.
 */
package ru.evnefen.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * Any Prefs instance built from the same app's Context opens the same named file, so every
 * instance sees the same values.
 */
class Prefs(ctx: Context) {
    private val p: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * apply() queues the write in the background and does not return a success flag, so a read
     * right after a write in the same process already sees the new value.
     */
    var cameraId: String get() = p.getString("camera", "") ?: ""; set(v) = p.edit().putString("camera", v).apply()
    /**
     * The resolution is kept as a plain string, and this class never parses or checks it.
     */
    var resolution: String get() = p.getString("resolution", "1920x1080") ?: ""; set(v) = p.edit().putString("resolution", v).apply()
    var zoom: Float get() = p.getFloat("zoom", 1f); set(v) = p.edit().putFloat("zoom", v).apply()
    var maxFps: Int get() = p.getInt("max_fps", 15); set(v) = p.edit().putInt("max_fps", v).apply()
    /**
     * valueOf throws on a stored name that is not an Accel constant. runCatching catches that and
     * falls back to Npu.defaultAccel. If the chosen value is not in Accel.available(), the getter
     * returns CPU instead.
     */
    var accel: Accel get() = runCatching { Accel.valueOf(p.getString("accel", Npu.defaultAccel.name)!!) }
            .getOrDefault(Npu.defaultAccel).let { if (it in Accel.available()) it else Accel.CPU }
        set(v) = p.edit().putString("accel", v.name).apply()
    /**
     * There is no range check, so recConfig passes the stored thread count through unchanged.
     */
    var threads: Int get() = p.getInt("threads", 4); set(v) = p.edit().putInt("threads", v).apply()
    /** Энергосберегающий режим. */
    var eco: Boolean get() = p.getBoolean("eco", true); set(v) = p.edit().putBoolean("eco", v).apply()
    /** Детектор в INT8; по умолчанию включён, если основная ABI — arm64-v8a. */
    var detInt8: Boolean get() = p.getBoolean("det_int8",
        Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a")
        set(v) = p.edit().putBoolean("det_int8", v).apply()
    var detConf: Float get() = p.getFloat("det_conf", 0.35f); set(v) = p.edit().putFloat("det_conf", v).apply()
    /**
     * The stored default of 2 is lower than RecConfig's own default of 3. recConfig always passes
     * this value, so here 2 wins.
     */
    var minReads: Int get() = p.getInt("min_reads", 2); set(v) = p.edit().putInt("min_reads", v).apply()
    /** Минимальная ширина номера на кадре. */
    var minPlateW: Int get() = p.getInt("min_plate_w", 40); set(v) = p.edit().putInt("min_plate_w", v).apply()
    /** Окно «одна запись на номер» (мин). */
    var repeatMin: Int get() = p.getInt("repeat_min", 5); set(v) = p.edit().putInt("repeat_min", v).apply()
    /** Разбивка кадра на тайлы, по умолчанию "auto". */
    var tiles: String get() = p.getString("tiles", "auto") ?: "auto"; set(v) = p.edit().putString("tiles", v).apply()
    /** Быстрый путь: принять номер после N чтений. 0=выкл. */
    var quickReads: Int get() = p.getInt("quick_reads", 1); set(v) = p.edit().putInt("quick_reads", v).apply()
    /**
     * With the defaults quickReads=1 and quickConf=0.90, RecConfig.accepts takes a plate after one
     * read with meanConf 0.92 and share 0.15, because 0.15 ≥ strongMinShare 0.12.
     */
    var quickConf: Float get() = p.getFloat("quick_conf", 0.90f); set(v) = p.edit().putFloat("quick_conf", v).apply()
    /** Сохранять фото авто. */
    var saveCar: Boolean get() = p.getBoolean("save_car", true); set(v) = p.edit().putBoolean("save_car", v).apply()
    /** Не гасить экран. */
    var keepScreenOn: Boolean get() = p.getBoolean("keep_screen", true); set(v) = p.edit().putBoolean("keep_screen", v).apply()
    /** Звуковой сигнал. */
    var sound: Boolean get() = p.getBoolean("sound", true); set(v) = p.edit().putBoolean("sound", v).apply()
    /** Распознавать лица. */
    var faces: Boolean get() = p.getBoolean("faces", true); set(v) = p.edit().putBoolean("faces", v).apply()
    /** Сохранять лица. */
    var saveFaces: Boolean get() = p.getBoolean("save_faces", true); set(v) = p.edit().putBoolean("save_faces", v).apply()
    /** Минимальная ширина лица для сохранения. */
    var faceMinW: Int get() = p.getInt("face_min_w", 24); set(v) = p.edit().putInt("face_min_w", v).apply()
    /** Разрешение окна поиска лиц, по умолчанию 960. */
    var faceRes: Int get() = p.getInt("face_res", 960); set(v) = p.edit().putInt("face_res", v).apply()

    // ---- режим записи ----
    /** Режим записи, по умолчанию "motion". */
    var recordMode: String get() = p.getString("record_mode", "motion") ?: "motion"
        set(v) = p.edit().putString("record_mode", v).apply()
    /** Чувствительность движения. */
    var motionSens: Int get() = p.getInt("motion_sens", 1); set(v) = p.edit().putInt("motion_sens", v).apply()
    /** сколько секунд добирать после конца события. */
    var postRollSec: Int get() = p.getInt("post_roll", 10); set(v) = p.edit().putInt("post_roll", v).apply()
    /** потолок клипа в минутах. */
    var maxClipMin: Int get() = p.getInt("max_clip_min", 10); set(v) = p.edit().putInt("max_clip_min", v).apply()
    /** качество клипа, по умолчанию "FHD". */
    var recordQuality: String get() = p.getString("record_quality", "FHD") ?: "FHD"
        set(v) = p.edit().putString("record_quality", v).apply()
    /** потолок хранилища клипов (ГБ). */
    var clipsMaxGb: Int get() = p.getInt("clips_max_gb", 5); set(v) = p.edit().putInt("clips_max_gb", v).apply()
    var dropStill: Boolean get() = p.getBoolean("drop_still", false); set(v) = p.edit().putBoolean("drop_still", v).apply()

    /**
     * Builds a snapshot, so later changes to the settings do not reach a RecConfig that already
     * exists. Minutes become milliseconds as a Long, for example 5 becomes 300_000. minShare,
     * strongConf, strongMinShare, minMeanConf, trackTimeoutMs and isFile are not set here and keep
     * RecConfig's defaults.
     */
    fun recConfig() = RecConfig(
        detConf = detConf,
        minPlateW = minPlateW,
        minReads = minReads,
        repeatWindowMs = repeatMin * 60_000L,
        quickReads = quickReads,
        quickConf = quickConf,
        saveCarPhoto = saveCar,
        accel = accel, tiles = tiles, threads = threads, int8 = detInt8,
    )
}
