/*
 * Turns camera frames into plate events. Plates are detected, on large frames also in overlapping
 * tiles, and each detection is matched to a track by that track's predicted motion. Wide enough
 * detections are then cropped and read by OCR, and the reads vote inside their track. Frames must
 * go to process in time order, because updateTracks stamps tracks with currentT, which process
 * sets first. finalize runs when a track times out, is displaced by a different car, or is
 * flushed; it turns the winning read into a PlateEvent, merges it with recent near-duplicates kept
 * in found, and reports it through onEvent.
 */
package ru.evnefen.app

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Runs frames through detection -> tracking -> OCR; finished tracks are
 * reported to [onEvent].
 */
class Recognizer(ctx: Context, val cfg: RecConfig, private val onEvent: (PlateEvent, Boolean) -> Unit) {
    private val plateDet = PlateDetector(ctx, cfg.accel, cfg.threads, cfg.int8)
    /**
     * Built only when car photos are saved; otherwise every event's carBox stays null.
     */
    private val carDet = if (cfg.saveCarPhoto) VehicleDetector(ctx, cfg.threads) else null
    val ocr = PlateOcr(ctx, cfg.threads)
    val activeAccel get() = plateDet.activeAccel

    private val tracks = ArrayList<Track>()
    private var nextId = 1
    /**
     * Events keyed by plate text, in insertion order, so that returns inside the repeat window
     * merge; process drops entries idle longer than max(repeatWindowMs, 30 s).
     */
    private val found = LinkedHashMap<String, PlateEvent>()
    /**
     * Rolling window of the last 60 detected plate widths in pixels, filled by process.
     */
    private val recentWidths = ArrayDeque<Int>()

    /**
     * Takes the upper middle of a sorted copy: widths 80, 100, 120, 140 give index 2, so 120;
     * gives null before any detection.
     */
    fun medianPlateWidth(): Int? = recentWidths.sorted().let { if (it.isEmpty()) null else it[it.size / 2] }

    /**
     * Drops open tracks without finalizing them, so they produce no event; nextId keeps counting.
     */
    fun reset() {
        tracks.clear(); found.clear(); recentWidths.clear()
    }

    /**
     * When set, every OCR read is logged with its track, width and confidences.
     */
    var debugReads = false

    fun memoryState(): String = "треков ${tracks.size}, номеров в памяти ${found.size}"

    /** Releases the models' native sessions; process can't run after this. */
    fun close() { plateDet.close(); carDet?.close(); ocr.close() }

    fun release(frame: Bitmap) {
        if (!frame.isRecycled) frame.recycle()
    }

    /**
     * Returns per-frame timings plus one overlay per detection; the caller keeps ownership of
     * frame, since observations use a scaled copy or their own crops.
     */
    fun process(frame: Bitmap, tMs: Long): FrameStats {
        currentT = tMs
        val t0 = System.nanoTime()
        // "on" always tiles, while "auto" tiles only when the longer side is at least 2560:
        // 3840x2160 tiles, 1920x1080 does not.
        val useTiles = cfg.tiles == "on" || (cfg.tiles == "auto" && max(frame.width, frame.height) >= 2560)
        val tDet = if (useTiles) detectTiled(frame) else plateDet.detect(frame, cfg.detConf)
        val t1 = System.nanoTime()
        // All detections are tracked, including those too narrow for OCR, so small plates still
        // keep their tracks alive.
        val assign = updateTracks(tDet.map { it.box })
        for (d in tDet) {
            recentWidths.addLast(d.box.w.roundToInt())
            if (recentWidths.size > 60) recentWidths.removeFirst()
        }
        // eligible holds detection indices: ri indexes crops and ocrRes, while di indexes tDet and
        // assign.
        val eligible = tDet.indices.filter { tDet[it].box.w >= cfg.minPlateW }
        // Pads 4% of the box width on each side and 8% of its height above and below.
        val crops = eligible.map { cropPad(frame, tDet[it].box, 0.04f, 0.08f) }
        val ocrRes = ocr.readEx(crops)
        val t2 = System.nanoTime()
        val screenOf = HashMap<Int, String>()
        val acceptedNow = HashSet<Int>()
        // One downscaled copy of the frame, shared by every best observation taken from it.
        var scaled: Bitmap? = null
        var scale = 1f

        for ((ri, di) in eligible.withIndex()) {
            val d = tDet[di]
            // updateTracks gives every detection a track id, so this lookup finds one.
            var tr = tracks.first { it.id == assign[di] }
            tr.attempts++
            if (debugReads) Log.v(
                "EvneFenRead",
                "t=${tMs} track=${tr.id} w=${d.box.w.roundToInt()} " +
                    "det=%.2f raw=${ocrRes[ri].text} eu=${ocrRes[ri].euBand} conf=%.2f".format(d.conf, ocrRes[ri].conf)
            )
            val plate = ocrRes[ri].clean()
            // An unreadable crop is freed, but the attempt still counts.
            if (plate == null) {
                crops[ri].recycle()
                continue
            }
            val conf = ocrRes[ri].conf

            // Tracks are spatial, not semantic: a camera can move to the next
            // car and keep the same box. When the current best is already stable
            // and accepted, a far-away Hamming-distance disagreement is a new car,
            // not another vote for the old one.
            val stable = tr.verdict()
            if (stable != null && conf >= 0.80f && cfg.accepts(stable.second, stable.third.first, stable.third.second) &&
                distance(stable.first, plate) >= 3) {
                // The old car is reported first; the fresh track then starts with this detection
                // and this read.
                finalize(tr)
                tracks.remove(tr)
                tr = Track(nextId++, d.box, tMs)
                tracks.add(tr)
                assign[di] = tr.id
                tr.attempts++
            }

            tr.reads.getOrPut(plate) { ArrayList() }.add(conf)
            // Score example: detector 0.9, OCR 0.8, width 100 px gives 0.9*0.8*0.5 = 0.36; widths
            // beyond 200 px add nothing.
            val s = d.conf * conf * min(d.box.w, 200f) / 200f
            val prev = tr.best[plate]
            if (prev == null || s > prev.score) {
                if (scaled == null) {
                    // Longest side is capped at 1920, so a 3840-wide frame gets scale 0.5; smaller
                    // frames are copied instead, so no observation holds the caller's bitmap.
                    scale = min(1f, 1920f / max(frame.width, frame.height))
                    scaled = if (scale < 1f)
                        Bitmap.createScaledBitmap(frame, (frame.width * scale).roundToInt(), (frame.height * scale).roundToInt(), true)
                    else frame.copy(Bitmap.Config.ARGB_8888, false)
                }
                // Maps the box into the downscaled copy's coordinates.
                val sb = Box(d.box.x1 * scale, d.box.y1 * scale, d.box.x2 * scale, d.box.y2 * scale)
                tr.best[plate] = Obs(s, scaled, sb, crops[ri], conf, tMs)
            } else crops[ri].recycle()
            val verdict = tr.verdict()
            if (verdict != null) {
                // Remembers the formatted text so the overlay can label this track.
                screenOf[tr.id] = PlateFormat.pretty(verdict.first)
                if (cfg.accepts(verdict.second, verdict.third.first, verdict.third.second)) acceptedNow.add(tr.id)
            }
        }

        // Timeout counts from lastMs, which moves only when a detection matches the track;
        // finalizing must precede removal.
        for (tr in tracks.filter { tMs - it.lastMs > cfg.trackTimeoutMs }) finalize(tr)
        tracks.removeAll { tMs - it.lastMs > cfg.trackTimeoutMs }
        // Retention is at least 30 s so that nearDuplicate, which looks back 30 s, still has
        // events to match.
        found.values.removeAll { tMs - it.lastMs > max(cfg.repeatWindowMs, 30_000) }

        val ovl = tDet.indices.map { di ->
            val tid = assign[di]
            // Only tracks accepted in this frame show a label; others get an empty string.
            Overlay(tDet[di].box, if (tid in acceptedNow) (screenOf[tid] ?: "") else "", tid in acceptedNow)
        }
        // Detection time and OCR-plus-tracking time, in milliseconds.
        return FrameStats((t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000, tDet.size, ovl, frame.width, frame.height)
    }

    /** Tiles big frames so a small far-away plate keeps its pixels. */
    private fun detectTiled(frame: Bitmap): List<Det> {
        // A full-frame pass first catches big plates that tiles would cut; after the tile passes,
        // NMS at IoU 0.40 merges the duplicate boxes.
        val out = ArrayList(plateDet.detect(frame, cfg.detConf))
        val pane = 1300
        val ov = 0.15f
        // Ceiling division: 3840 px gives 3 columns of 1280 px, and with 15% overlap column 1
        // spans about 1088 to 2752.
        val nx = max(1, (frame.width + pane - 1) / pane)
        val ny = max(1, (frame.height + pane - 1) / pane)
        val tw = frame.width.toFloat() / nx
        val th = frame.height.toFloat() / ny
        for (ty in 0 until ny) for (tx in 0 until nx) {
            val x0 = max(0f, (tx - ov) * tw).toInt()
            val y0 = max(0f, (ty - ov) * th).toInt()
            val x1 = min(frame.width.toFloat(), (tx + 1 + ov) * tw).toInt()
            val y1 = min(frame.height.toFloat(), (ty + 1 + ov) * th).toInt()
            val tile = Bitmap.createBitmap(frame, x0, y0, x1 - x0, y1 - y0)
            for (d in plateDet.detect(tile, cfg.detConf))
                // Shifts tile-local coordinates back into frame coordinates.
                out.add(Det(Box(d.box.x1 + x0, d.box.y1 + y0, d.box.x2 + x0, d.box.y2 + y0), d.conf))
            // A tile covering the whole frame may be the frame itself, which must not be recycled
            // here.
            if (tile !== frame) tile.recycle()
        }
        return nms(out, 0.40f)
    }

    /**
     * Finalizes every open track, so pending cars are reported before tracking restarts.
     */
    fun flush() {
        for (tr in tracks.toList()) finalize(tr)
        tracks.clear()
    }

    /** Timestamp of the frame being processed; used when updating tracks. */
    private var currentT = 0L

    private fun finalize(tr: Track) {
        val v = tr.verdict() ?: return
        val plate = v.first
        val readCount = v.second
        val share = v.third.first
        val meanConf = v.third.second
        val accepted = cfg.accepts(readCount, share, meanConf)
        Log.d(
            "EvneFenTrack",
            "track ${tr.id} t=${tr.firstMs} $plate n=$readCount attempts=${tr.attempts} " +
                "share=%.2f mean=%.2f accepted=$accepted variants=%s".format(
                    share, meanConf,
                    tr.reads.entries.sortedByDescending { it.value.size }.take(4).joinToString { "${it.key}:${it.value.size}" }
                )
        )
        if (!accepted) return
        val obs = tr.best[plate] ?: return
        // Confidence shrinks when the winner has under half the votes: share 0.4 and mean 0.9 give
        // 0.9*0.8 = 0.72.
        val conf = meanConf * min(1f, share / 0.5f)
        // Treat a return as a duplicate when the plate or a near variant of it
        // was already found, unless it is outside the configured repeat window.
        var ev = found[plate]
        if (ev == null) ev = nearDuplicate(plate, tr.firstMs)
        // A match older than the repeat window counts as a new sighting.
        if (ev != null && tr.firstMs - ev.lastMs > cfg.repeatWindowMs) ev = null
        // A variant with more reads takes over the event's key, and replaces records the previous
        // text.
        if (ev != null && ev.plate != plate && readCount > ev.reads) {
            found.remove(ev.plate)
            ev.replaces = ev.plate
            ev.plate = plate
            found[plate] = ev
        }
        val isNew = ev == null
        if (ev == null) {
            ev = PlateEvent(plate, conf, 0, tr.firstMs, tr.lastMs, obs.frame, obs.box, obs.crop, score = obs.score, frameMs = obs.tMs)
            ev.carBox = carDet?.findOwner(obs.frame, obs.box)
            found[plate] = ev
        } else if (obs.score > ev.score) {
            ev.frame = obs.frame; ev.plateBox = obs.box; ev.plateCrop = obs.crop
            ev.score = obs.score; ev.frameMs = obs.tMs
            ev.carBox = carDet?.findOwner(obs.frame, obs.box)
        }
        ev.confidence = max(ev.confidence, conf)
        // Reads add up across every track merged into this event.
        ev.reads += readCount
        ev.lastMs = max(ev.lastMs, tr.lastMs)
        // isNew is true only when no earlier event absorbed this plate.
        onEvent(ev, isNew)
        // The event keeps no bitmaps once it has been reported.
        ev.frame = null; ev.plateCrop = null
    }

    /**
     * Counts mismatches over the shared prefix plus the length difference: "A123BC" against
     * "A128BC7" gives 1 + 1 = 2.
     */
    private fun distance(a: String, b: String): Int =
        a.zip(b).count { it.first != it.second } + abs(a.length - b.length)

    /**
     * Returns the first event in insertion order seen within 30 s that differs in exactly one
     * same-length position or shares the first six characters.
     */
    private fun nearDuplicate(plate: String, tMs: Long): PlateEvent? = found.values.firstOrNull { ev ->
        abs(tMs - ev.lastMs) <= 30_000 &&
            ((ev.plate.length == plate.length && ev.plate.indices.count { ev.plate[it] != plate[it] } == 1) ||
                ev.plate.take(6) == plate.take(6))
    }

    /**
     * Greedy matching: candidate pairs are sorted by score, and each detection and each track is
     * taken at most once.
     */
    private fun updateTracks(boxes: List<Box>): IntArray {
        data class P(val score: Float, val det: Int, val trackIdx: Int)
        val pairs = ArrayList<P>()
        // Extrapolates each edge by velocity times missed+1 frames, so a track missed twice is
        // pushed three steps ahead.
        val pred = tracks.map { t ->
            val k = t.missed + 1f
            Box(t.box.x1 + t.vel[0] * k, t.box.y1 + t.vel[1] * k, t.box.x2 + t.vel[2] * k, t.box.y2 + t.vel[3] * k)
        }
        for ((di, d) in boxes.withIndex()) for ((ti, p) in pred.withIndex()) {
            val iou = iou(d, p)
            // Centre distance in units of the detection's width, so the 1.5 limit scales with
            // plate size.
            val dist = hypot((d.cx - p.cx).toDouble(), (d.cy - p.cy).toDouble()).toFloat() / max(d.w, 1f)
            val ratio = p.w / max(d.w, 1f)
            // size guard: a plate two metres away must not jump onto a plate 30 m away
            if ((iou > 0.1f || dist < 1.5f) && ratio in 0.5f..2.0f) pairs.add(P(iou - dist * 0.1f, di, ti))
        }
        val assign = IntArray(boxes.size)
        val usedDet = HashSet<Int>(); val usedTr = HashSet<Int>()
        // Overlap raises a pair's score, while distance lowers it by 0.1 per plate width.
        for (p in pairs.sortedByDescending { it.score }) {
            if (p.det in usedDet || p.trackIdx in usedTr) continue
            usedDet.add(p.det); usedTr.add(p.trackIdx)
            val t = tracks[p.trackIdx]; val d = boxes[p.det]; val k = t.missed + 1f
            // Velocity is a half-and-half moving average; dividing by k spreads a jump across the
            // frames the track was missed.
            t.vel = floatArrayOf(
                t.vel[0] * 0.5f + (d.x1 - t.box.x1) * 0.5f / k,
                t.vel[1] * 0.5f + (d.y1 - t.box.y1) * 0.5f / k,
                t.vel[2] * 0.5f + (d.x2 - t.box.x2) * 0.5f / k,
                t.vel[3] * 0.5f + (d.y2 - t.box.y2) * 0.5f / k,
            )
            t.box = d; t.missed = 0; t.lastMs = currentT
            assign[p.det] = t.id
        }
        // Unmatched tracks age, which widens their next prediction.
        for ((ti, t) in tracks.withIndex()) if (ti !in usedTr) t.missed++
        for ((di, d) in boxes.withIndex()) if (di !in usedDet) {
            val t = Track(nextId++, d, currentT)
            tracks.add(t)
            assign[di] = t.id
        }
        return assign
    }

    companion object {
        /**
         * Padding is a fraction of the box size; edges are clamped to the bitmap, with at least 1
         * px per side.
         */
        fun cropPad(src: Bitmap, b: Box, px: Float, py: Float): Bitmap {
            val l = max(0, (b.x1 - b.w * px).toInt())
            val t = max(0, (b.y1 - b.h * py).toInt())
            val r = min(src.width, (b.x2 + b.w * px).toInt())
            val btm = min(src.height, (b.y2 + b.h * py).toInt())
            val c = Bitmap.createBitmap(src, l, t, max(1, r - l), max(1, btm - t))
            // createBitmap may hand back the source itself; the caller needs an owned copy.
            return if (c === src) src.copy(Bitmap.Config.ARGB_8888, false) else c
        }

        fun rotate(src: Bitmap, degrees: Int): Bitmap {
            // Any multiple of 360, -360 included, returns the source unchanged; any other angle
            // returns a new rotated, filtered bitmap.
            if (degrees % 360 == 0) return src
            val m = android.graphics.Matrix().apply { postRotate(degrees.toFloat()) }
            return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }
    }
}
