package ru.evnefen.app

/** Трек = один прослеживаемый автомобиль с накопленным голосованием по номеру. */
class Track(
    val id: Int,
    var box: Box,
    val firstMs: Long,
) {
    var attempts = 0
    var missed = 0
    var lastMs = firstMs
    var vel = floatArrayOf(0f, 0f, 0f, 0f)

    /** норма номера -> список уверенностей попыток OCR */
    val reads = HashMap<String, MutableList<Float>>()
    /** норма -> лучшее наблюдение */
    val best = HashMap<String, Obs>()

    /** Победитель голосования: (номер, попаданий, (доля попаданий, средняя уверенность)). */
    fun verdict(): Triple<String, Int, Pair<Float, Float>>? {
        if (reads.isEmpty()) return null
        // The winner has the highest summed confidence, and equal sums go to more reads. For
        // example, A=[0.9,0.8] and B=[0.7] give (A, 2, (0.67, 0.85)).
        val (plate, hits) = reads.entries.maxWith(
            compareBy({ it.value.sum() }, { it.value.size }),
        )
        val total = reads.values.sumOf { it.size }
        return Triple(plate, hits.size, hits.size.toFloat() / total to hits.average().toFloat())
    }
}
