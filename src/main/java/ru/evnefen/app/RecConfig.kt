package ru.evnefen.app

/** Настройки распознавания. */
data class RecConfig(
    val detConf: Float = 0.35f,
    val minPlateW: Int = 40,
    val minReads: Int = 3,            // минимум чтений перед принятием
    val minShare: Float = 0.30f,      // минимальная доля чтений
    val strongConf: Float = 0.90f,    // «сильное» чтение — порог уверенности
    val strongMinShare: Float = 0.12f,// минимум доли для сильного чтения
    val minMeanConf: Float = 0.63f,   // минимальная средняя уверенность
    val quickReads: Int = 1,          // быстрый путь: принять после N чтений
    val quickConf: Float = 0.90f,     // быстрый путь: мин. уверенность чтения
    val trackTimeoutMs: Long = 1500,
    val repeatWindowMs: Long = 300_000L, // окно «одна запись на номер»
    val saveCarPhoto: Boolean = true,
    val accel: Accel = Accel.CPU,
    val tiles: String = "auto",       // разбивка кадра на тайлы
    val isFile: Boolean = false,      // источник — видеофайл
    val threads: Int = 4,
    val int8: Boolean = false,
) {
    /** Принять номер: достаточно чтений и уверенности И (доля ≥ minShare ИЛИ
     *  сильное чтение), либо быстрый путь. */
    fun accepts(n: Int, share: Float, meanConf: Float): Boolean {
        // With defaults, n=3, meanConf=0.70 and share=0.35 pass. With share=0.20, the same reads
        // also need meanConf ≥ 0.90 and share ≥ 0.12.
        val stable = n >= minReads && meanConf >= minMeanConf &&
            (share >= minShare || (meanConf >= strongConf && share >= strongMinShare))
        if (stable) return true
        // The quick path skips the minReads and minMeanConf checks, and quickReads=0 turns it off.
        // With defaults, one read at 0.92 with share 0.15 is accepted.
        if (quickReads > 0 && n >= quickReads && meanConf >= quickConf && share >= strongMinShare) return true
        return false
    }
}
