package ru.evnefen.app

/**
 * Форматы номеров: проверка по маскам, чистка распознанного текста и вывод.
 */
object PlateFormat {

    private const val CYR = "АВЕКМНОРСТУХ"   // кириллические буквы, похожие на латинские
    const val LETTERS = "ABEKMHOPCTYX"         // якорные буквы
    const val BY_LETTERS = "ABEIKMHOPCTX"      // допустимые буквы бел. номера

    /**
     * Распарсенный формат. region: какая проверка региона применяется к номеру.
     */
    class Format(val id: String, val country: String, val title: String,
                 val masks: List<String>, val region: Region)

    enum class Region { NONE, RU_TAIL, KG_HEAD, KG_NONRU, BY_TAIL, EU }

    val FORMATS: List<Format> = let {
        // Each body yields two masks, with a two- or three-digit region: "r ddd rr" gives "r ddd
        // rr dd" and "r ddd rr ddd".
        fun ru(id: String, title: String, vararg body: String) = Format(
            id, "RU", title,
            body.flatMap { listOf("$it dd", "$it ddd") }, Region.RU_TAIL)
        listOf(
            ru("ru", "РФ", "r ddd rr"),
            ru("ru_police", "РФ, полиция", "r dddd"),
            ru("ru_moto", "РФ, мото/трактор/военный", "dddd rr"),
            ru("ru_trailer", "РФ, прицеп", "rr dddd"),
            ru("ru_taxi", "РФ, такси", "rr ddd"),
            ru("ru_transit", "РФ, транзит", "rr ddd r"),
            ru("ru_police_moto", "РФ, полиция мото", "dddd r"),
            ru("ru_diplomatic", "РФ, дипломатический",
                "ddd CD d", "ddd D ddd", "ddd T ddd", "D ddd dd"),
            ru("ru_foreign", "РФ, иностранный", "ddd r ddd"),
            Format("kg", "KG", "Кыргызстан",
                listOf("dd ddd aaa", "dd ddd aa"), Region.KG_HEAD),
            Format("kg_foreign", "KG", "Кыргызстан, иностранец",
                listOf("dd dddd a"), Region.KG_HEAD),
            Format("kg_diplomatic", "KG", "Кыргызстан, дипломатический",
                listOf("C dd ddd", "D dd ddd", "T dd ddd", "HC dddd"), Region.NONE),
            Format("kg_1994", "KG", "Кыргызстан (до 2016)",
                listOf("a dddd aa", "a dddd a", "dddd aaa"), Region.NONE),
            Format("kg_1994_short", "KG", "Кыргызстан (до 2016)",
                listOf("dddd aa", "ddd aa"), Region.KG_NONRU),
            Format("by", "BY", "Беларусь",
                listOf("dddd bb-d"), Region.BY_TAIL),
            Format("by_trailer", "BY", "Беларусь, грузовой/прицеп",
                listOf("bb dddd-d"), Region.BY_TAIL),
        )
    }

    val EU = Format("eu", "EU", "Европа", emptyList(), Region.EU)

    private val TO_LETTER = mapOf('0' to 'O', '8' to 'B', '1' to 'I', '5' to 'S', '2' to 'Z')
    private val TO_DIGIT = mapOf('O' to '0', 'B' to '8', 'I' to '1', 'S' to '5', 'Z' to '2', 'D' to '0')

    fun normalize(text: String) = text.uppercase().map { c ->
        val i = CYR.indexOf(c)
        // A Cyrillic letter becomes the Latin one at the same index in LETTERS. Characters that are
        // not A–Z or 0–9 after this are dropped.
        val mapped = if (i >= 0) LETTERS[i] else c
        if (mapped in '0'..'9' || mapped in 'A'..'Z') mapped else null
    }.filterNotNull().joinToString("")

    private fun fits(c: Char, m: Char) = when (m) {
        'd' -> c in '0'..'9'
        'r' -> c in LETTERS
        'a' -> c in 'A'..'Z'       // любая латинская буква
        'b' -> c in BY_LETTERS
        else -> c == m
    }

    private fun fix(c: Char, m: Char): Char = when (m) {
        'd' -> if (c in '0'..'9') c else TO_DIGIT[c] ?: c
        'r', 'a', 'b' -> if (c in 'A'..'Z') c else TO_LETTER[c] ?: c
        else -> if (c == m) c else (if (m.isDigit()) TO_DIGIT[c] ?: c
                                    else TO_LETTER[c] ?: c)
    }

    /** Маска без пробелов и дефисов. */
    private fun bare(mask: String) = mask.replace(" ", "").replace("-", "")

    private fun regionOk(text: String, f: Format, mask: String): Boolean = when (f.region) {
        Region.NONE -> true
        Region.BY_TAIL -> text.last() in '0'..'8'
        Region.EU -> euTextOk(text)
        // Only reached after fits() passed, and every KG_HEAD mask starts with "dd", so toInt()
        // sees two digits: "07" is accepted, "12" is rejected.
        Region.KG_HEAD -> text.substring(0, 2).toInt() in 1..11
        // Requires a letter outside LETTERS, so "1234AB" is rejected while "1234AD" is accepted.
        Region.KG_NONRU -> text.any { it in 'A'..'Z' && it !in LETTERS }
        Region.RU_TAIL -> {
            // RU masks from ru() always end in " dd" or " ddd", so the mask decides the tail
            // length: "A123BC77" checks "77".
            val n = if (mask.endsWith(" ddd")) 3 else 2
            val tail = text.takeLast(n)
            when (n) {
                2 -> tail != "00"                   // региона 00 не бывает
                else -> tail[0] in "12579"          // трёхзначный регион начинается с 1, 2, 5, 7 или 9
            }
        }
    }

    private fun matches(text: String, f: Format, mask: String): Boolean {
        val bm = bare(mask)
        if (bm.length != text.length) return false
        for (i in text.indices) if (!fits(text[i], bm[i])) return false
        return regionOk(text, f, mask)
    }

    /** Первый формат и маска, под которые подходит текст, либо null. */
    fun formatOf(text: String): Pair<Format, String>? {
        // FORMATS order decides ties; the first matching format and mask win, and RU formats come
        // first.
        for (f in FORMATS) for (m in f.masks) if (matches(text, f, m)) return f to m
        return null
    }

    fun isValid(text: String) = formatOf(text) != null

    /** Название формата номера либо null. */
    fun title(text: String): String? {
        val hit = formatOf(text)
        if (hit != null) return hit.first.title
        // EU is not in FORMATS, so formatOf never returns it and only this fallback yields its
        // title.
        return if (euTextOk(text)) EU.title else null
    }

    /** Кириллица для показа российских номеров (внутренний код остаётся латиницей). */
    fun toCyrillic(text: String): String {
        val hit = formatOf(text)?.first ?: return text
        // Diplomatic masks contain the literal letters C, D and T, so their text stays Latin.
        if (hit.country != "RU" || hit.id == "ru_diplomatic") return text
        return text.map { c ->
            val i = LETTERS.indexOf(c)
            if (i >= 0) CYR[i] else c
        }.joinToString("")
    }

    /** Номер с пробелами и дефисами по маске его формата. */
    fun pretty(text: String): String {
        val hit = formatOf(text) ?: return toCyrillic(text)
        val cy = toCyrillic(text)
        var i = 0
        return buildString {
            // cy has the same length as text because toCyrillic maps one character to one
            // character.
            for (c in hit.second) {
                if (c == ' ' || c == '-') append(c)
                else if (i < cy.length) { append(cy[i]); i++ }
            }
        }
    }

    /**
     * Похожесть на номер без маски: 4–10 знаков, есть цифра и латинская буква.
     */
    fun euTextOk(t: String): Boolean =
        4 <= t.length && t.length < 11 && t.any { it.isDigit() } && t.any { it in 'A'..'Z' }

    /**
     * Распознанный текст → нормализованный номер либо null. [euBand] — без масок,
     * номер принимается по [euTextOk].
     */
    fun clean(raw: String, euBand: Boolean): String? {
        if (!euBand) return cleanStd(raw)
        val t = normalize(raw)
        return t.takeIf { euTextOk(it) }
    }

    /** Чистка по маскам: исправляет не больше одной путаницы вида О↔0, В↔8. */
    fun clean(raw: String) = cleanStd(raw)

    fun cleanStd(raw: String): String? {
        val t = normalize(raw)
        var best: String? = null
        // Any value above 1 works as the start, since only 0 or 1 fixes are kept.
        var bestFixes = 99
        for (f in FORMATS) for (m in f.masks) {
            val bm = bare(m)
            if (bm.length != t.length) continue
            val strict = f.country != "RU"
            val fixed = t.indices.map { i -> fix(t[i], bm[i]) }.joinToString("")
            // Нероссийские форматы принимаются только без исправлений.
            if (strict && fixed != t) continue
            if (matches(fixed, f, m)) {
                val fixes = t.indices.count { t[it] != fixed[it] }
                // Strict < keeps the earliest format among equal fix counts; a zero-fix match
                // beats a one-fix match.
                if (fixes <= 1 && fixes < bestFixes) { bestFixes = fixes; best = fixed }
            }
        }
        return best
    }
}
