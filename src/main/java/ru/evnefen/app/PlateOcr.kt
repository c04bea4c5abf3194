package ru.evnefen.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import org.json.JSONObject
import java.nio.FloatBuffer
import kotlin.math.exp

/** Распознавание номера с кропа. Своя модель:
 *  — база {name}_int8.onnx или {name}.onnx + {name}.json {width,height,channels,normalize,
 *    mean,std,output:"probs"|"logp"|"logits",alphabet,input,name}.
 *  Без них используется nomeroff. */
class PlateOcr(ctx: Context, threads: Int, model: String? = null) {
    val name: String
    private val session: OrtSession
    private val w: Int
    private val h: Int
    private val ch: Int
    private val alphabet: String
    private val norm: String
    private val mean: Float
    private val std: Float
    private val outputKind: String
    private val inputName: String
    private val stdModel: PlateOcr?

    init {
        val assets = ctx.assets.list("")?.toSet() ?: emptySet()
        val spec: JSONObject
        val onnx: String
        // модель: явная из настроек, иначе ocr_ru_own; без onnx+json — nomeroff
        val m = model ?: "ocr_ru_own"
        // The INT8 file is tried first, so it wins when both builds of the same model are shipped.
        val onnxFile = listOf("${m}_int8.onnx", "$m.onnx").firstOrNull { it in assets }
        if (onnxFile != null && "$m.json" in assets) {
            spec = JSONObject(ctx.assets.open("$m.json").reader().use { it.readText() })
            onnx = onnxFile
            name = spec.optString("name", "своя модель" +
                if (onnxFile.contains("int8")) " INT8" else "")
        } else {
            spec = JSONObject("""{"input":"x","width":200,"height":50,"channels":3,
            "normalize":"minmax","output":"probs",
            "alphabet":"0123456789ABCEHKMOPTXY","name":"nomeroff ResNet18"}""")
            onnx = "ocr_ru_nomeroff.onnx"
            name = spec.optString("name", "nomeroff")
        }
        session = Ort.session(ctx, onnx, Accel.CPU, threads)
        w = spec.getInt("width"); h = spec.getInt("height")
        ch = spec.optInt("channels", 3)
        alphabet = spec.getString("alphabet")
        norm = spec.optString("normalize", "minmax")
        mean = spec.optDouble("mean", 0.5).toFloat()
        std = spec.optDouble("std", 0.5).toFloat()
        outputKind = spec.optString("output", "probs")  // probs | logp | logits
        // Without "input" in the spec, the model's first input name is used.
        inputName = spec.optString("input", session.inputNames.first())
        // стандартная модель для второго прохода — только в авто-режиме
        stdModel = if (model == null && "ocr_ru_std_int8.onnx" in assets)
            PlateOcr(ctx, threads, "ocr_ru_std") else null
    }

    /** Releases the native sessions, the second-pass model's too; read can't run after this. */
    fun close() { session.close(); stdModel?.close() }

    class Read(val text: String, val conf: Float, val euBand: Boolean) {
        fun clean(): String? = PlateFormat.clean(text, euBand)
    }

    /** Прогоняет кропы батчем; пустая строка — если не распознано. */
    fun read(crops: List<Bitmap>): List<Pair<String, Float>> =
        readEx(crops).map { it.text to it.conf }

    /** Расширенное чтение с проверкой формата: низкие кропы (две строки) читаются
     *  также после сшивки строк в одну. Побеждает распознавание, дающее валидную запись. */
    fun readEx(crops: List<Bitmap>): List<Read> {
        if (crops.isEmpty()) return emptyList()
        val eu = BooleanArray(crops.size) { PlateLines.euBand(crops[it]) }
        // прогон 1: оригиналы; низкие кропы дополнительно идут сшитыми в одну строку
        val batch = ArrayList<Bitmap>(crops.size)
        // owner[j] maps batch slot j back to its crop index. A two-line crop fills two slots, its
        // original and its spliced copy.
        val owner = ArrayList<Int>(crops.size)   // на какой кроп ссылается позиция
        val fallbacks = ArrayList<Bitmap>()
        crops.forEachIndexed { i, bmp ->
            val asp = PlateLines.aspect(bmp)
            batch.add(bmp); owner.add(i)
            // An aspect below AMBIGUOUS_MAX is taken as a two-line plate. Crops under 8 px high are
            // not spliced.
            if (asp < PlateLines.AMBIGUOUS_MAX && bmp.height >= 8) {   // две строки — читаем и сшитый вариант
                val s = PlateLines.splice(bmp)
                fallbacks.add(s)
                batch.add(s); owner.add(i)
            }
        }
        // The spliced bitmaps belong to this method and are recycled even if inference throws. The
        // caller's crops are never recycled.
        val r1 = try {
            readLines(batch)
        } finally {
            fallbacks.forEach { it.recycle() }
        }
        // лучшая запись по кропу: валидная > уверенность
        val out = arrayOfNulls<Pair<String, Float>>(crops.size)
        val valid = BooleanArray(crops.size)
        r1.forEachIndexed { j, rd ->
            val i = owner[j]
            val v = PlateFormat.clean(rd.first, eu[i]) != null
            val cur = out[i]
            // валидность побеждает всегда
            val better = cur == null ||
                (v && !valid[i]) ||
                (v == valid[i] && rd.second > cur.second)
            if (better) { out[i] = rd; valid[i] = v }
        }
        val result = MutableList(crops.size) { out[it] ?: ("" to 0f) }
        // стандартная модель заменяет чтение, только если её результат — валидный
        // РФ-номер, а текущий либо невалиден, либо тоже РФ
        stdModel?.readLines(crops)?.forEachIndexed { i, p ->
            // только для кропов без EU-полосы
            if (!eu[i]) {
                val cleanStd = PlateFormat.clean(p.first)
                if (cleanStd != null && PlateFormat.formatOf(cleanStd)?.first?.id == "ru") {
                    val cleanRes = PlateFormat.clean(result[i].first)
                    if (cleanRes == null ||
                            PlateFormat.formatOf(cleanRes)?.first?.id == "ru") {
                        result[i] = p
                    }
                }
            }
        }
        return result.mapIndexed { i, p -> Read(p.first, p.second, eu[i]) }
    }

    private fun readLines(crops: List<Bitmap>): List<Pair<String, Float>> {
        if (crops.isEmpty()) return emptyList()
        val plane = w * h
        // NCHW layout: crop idx starts at idx·ch·w·h, with one full plane per channel.
        val data = FloatBuffer.allocate(crops.size * ch * plane)
        val px = IntArray(plane)
        for ((idx, src) in crops.withIndex()) {
            // кроп часто в разы больше w×h: один резкий даунскейл даёт алиасинг.
            // Даунскейл ступенями: сперва до <2× целевого, потом в целевой.
            var cur = src
            // Halves while both sides are at least twice the target. For 800×200 with a 200×50
            // target: 400×100, then 200×50, then the final scale is a no-op.
            while (cur.width >= w * 2 && cur.height >= h * 2) {
                val half = Bitmap.createScaledBitmap(
                    cur, cur.width / 2, cur.height / 2, true)
                if (cur != src) cur.recycle()
                cur = half
            }
            val b = Bitmap.createScaledBitmap(cur, w, h, true)
            // createScaledBitmap may hand back cur itself, so cur is only recycled when it is a
            // distinct copy.
            if (cur != src && cur != b) cur.recycle()
            b.getPixels(px, 0, w, 0, 0, w, h)
            if (b != src) b.recycle()
            val base = idx * ch * plane
            when (ch) {
                3 -> for (i in 0 until plane) {   // RGB, по плоскостям
                    val c = px[i]
                    data.array()[base + i] = ((c shr 16) and 255).toFloat()
                    data.array()[base + plane + i] = ((c shr 8) and 255).toFloat()
                    data.array()[base + 2 * plane + i] = (c and 255).toFloat()
                }
                else -> for (i in 0 until plane) {
                    val c = px[i]
                    // Any channel count other than 3 gets a single luma plane with BT.601 weights.
                    data.array()[base + i] =
                        0.299f * ((c shr 16) and 255) +
                        0.587f * ((c shr 8) and 255) + 0.114f * (c and 255)
                }
            }
            normalize(data.array(), base, ch * plane)
        }
        data.rewind()
        val shape = longArrayOf(crops.size.toLong(), ch.toLong(), h.toLong(), w.toLong())
        val tensor = OnnxTensor.createTensor(Ort.env, data, shape)
        tensor.use {
            session.run(mapOf(inputName to it)).use { res ->
                @Suppress("UNCHECKED_CAST")
                val logits = res.get(0).value as Array<Array<FloatArray>>
                return logits.map { decode(it) }
            }
        }
    }

    private fun normalize(a: FloatArray, from: Int, len: Int) {
        val end = from + len
        when (norm) {
            "minmax" -> {
                var lo = Float.MAX_VALUE; var hi = -Float.MAX_VALUE
                for (i in from until end) { lo = minOf(lo, a[i]); hi = maxOf(hi, a[i]) }
                // A flat crop (hi ≈ lo) would divide by zero, so it is divided by 1 and becomes
                // all zeros.
                val d = (hi - lo).let { if (it < 1e-6f) 1f else it }
                for (i in from until end) a[i] = (a[i] - lo) / d
            }
            else -> for (i in from until end) a[i] = (a[i] / 255f - mean) / std
        }
    }

    /** Жадное CTC-декодирование; уверенность строки — минимум по выбранным символам. */
    private fun decode(seq: Array<FloatArray>): Pair<String, Float> {
        val sb = StringBuilder()
        var prev = 0
        var conf = 1f   // min по выбранным символам; пусто → 0
        for (step in seq) {
            val p = when (outputKind) {
                "probs" -> step
                "logp" -> FloatArray(step.size) { exp(step[it]) }
                else -> softmax(step)
            }
            var c = 0
            // Index 0 is the CTC blank, so class c maps to alphabet[c-1].
            for (i in p.indices) if (p[i] > p[c]) c = i
            // Repeats collapse unless a blank separates them. For argmax 0,3,3,0,3 the output is
            // alphabet[2] twice.
            if (c != 0 && c != prev) { sb.append(alphabet[c - 1]); conf = minOf(conf, p[c]) }
            prev = c
        }
        // An empty string always gets confidence 0, never the initial 1.
        return sb.toString() to (if (sb.isEmpty()) 0f else conf)
    }

    private fun softmax(x: FloatArray): FloatArray {
        // Subtracting the max keeps exp from overflowing on large logits.
        val m = x.max(); val e = FloatArray(x.size) { exp(x[it] - m) }
        val s = e.sum(); return FloatArray(e.size) { e[it] / s }
    }
}
