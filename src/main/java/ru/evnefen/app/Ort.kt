/*
 * Builds ONNX Runtime sessions from app assets for a requested accelerator and falls back to the
 * CPU when that fails. open picks an accelerator-specific asset through assetFor, and on any
 * throwable it logs, stores text in accelError and fallbackNote, and retries with the base asset
 * on CPU; session is open without the returned accelerator. For NPU, npuSession keeps a compiled
 * context file in the cache directory and rebuilds it when it cannot be loaded. create applies the
 * shared options for every path.
 */
package ru.evnefen.app

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.providers.NNAPIFlags
import android.content.Context
import android.util.Log
import java.io.File
import java.util.EnumSet

object Ort {
    /**
     * Made on first use and shared by all sessions; a failure to turn off telemetry is ignored.
     */
    val env: OrtEnvironment by lazy {
        OrtEnvironment.getEnvironment().also { e -> runCatching { e.setTelemetry(false) } }
    }

    /**
     * Written by open from whatever thread builds a session; cleared on accelerator success, set
     * on fallback.
     */
    @Volatile var accelError: String? = null

    @Volatile var fallbackNote: String? = null

    /**
     * Follows the cause chain for up to four throwables, cutting each message to 400 characters,
     * one per line.
     */
    fun describe(e: Throwable): String =
        generateSequence(e) { it.cause }.take(4)
            .joinToString("\n← ") { "${it.javaClass.simpleName}: ${it.message?.take(400)}" }

    fun session(
        ctx: Context,
        asset: String,
        accel: Accel,
        threads: Int,
        assetFor: (Accel) -> String = { asset },
    ): OrtSession = open(ctx, asset, accel, threads, assetFor).first

    fun open(
        ctx: Context,
        asset: String,
        accel: Accel,
        threads: Int,
        assetFor: (Accel) -> String = { asset },
    ): Pair<OrtSession, Accel> {
        // A CPU request never calls assetFor and leaves both status fields untouched; its errors
        // propagate.
        if (accel == Accel.CPU)
            return (create(ctx, read(ctx, asset), Accel.CPU, threads) to Accel.CPU)
        return runCatching {
            val net = if (accel == Accel.NPU) npuSession(ctx, assetFor(accel), threads)
                      else create(ctx, read(ctx, assetFor(accel)), accel, threads)
            fallbackNote = null
            accelError = null
            net to accel
        }.getOrElse { e ->
            Log.w("EvneFen", "${accel.title} не запустился", e)
            accelError = describe(e)
            // Only an NPU failure gets the extra pointer to the settings check.
            fallbackNote = accel.title +
                " не запустился — работает процессор" +
                if (accel == Accel.NPU) " (причина: Настройки → «Проверить NPU»)" else ""
            // If this CPU retry also throws, the error leaves open.
            create(ctx, read(ctx, asset), Accel.CPU, threads) to Accel.CPU
        }
    }

    private fun read(ctx: Context, asset: String): ByteArray =
        ctx.assets.open(asset).use { it.readBytes() }

    private fun npuSession(ctx: Context, asset: String, threads: Int): OrtSession {
        // The file name carries the app's last update time, so an update yields a new name: asset
        // "m.onnx" with time 123 gives qnn_m_123.onnx.
        val ver = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime
        val cached = File(ctx.cacheDir, "qnn_${asset.removeSuffix(".onnx")}_$ver.onnx")
        // With a path the compiled context cache is loaded as is; otherwise the model is built and the cache written.
        fun load(path: String?): OrtSession = create(
            ctx, if (path == null) read(ctx, asset) else null, Accel.NPU, threads,
            path = path,
        ) {
            if (path == null) {
                it.addConfigEntry("ep.context_enable", "1")
                it.addConfigEntry("ep.context_file_path", cached.path)
                it.addConfigEntry("ep.context_embed_mode", "1")
            }
        }
        if (cached.exists()) {
            // A cache that fails to load is deleted and the model is rebuilt below.
            try { return load(cached.path) }
            catch (e: Throwable) {
                Log.w("EvneFen", "кэш NPU не открылся — пересобираем", e)
                cached.delete()
            }
        }
        // Deletes every qnn_ file in the cache directory before the rebuild writes a fresh one.
        ctx.cacheDir.listFiles { f -> f.name.startsWith("qnn_") }?.forEach { it.delete() }
        return load(null)
    }

    private fun create(
        ctx: Context,
        bytes: ByteArray?,
        accel: Accel,
        threads: Int,
        path: String? = null,
        extra: (OrtSession.SessionOptions) -> Unit = {},
    ): OrtSession {
        val opts = OrtSession.SessionOptions().apply {
            setIntraOpNumThreads(threads)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            when (accel) {
                Accel.XNNPACK -> addXnnpack(mapOf("intra_op_num_threads" to threads.toString()))
                Accel.NNAPI -> addNnapi(EnumSet.of(NNAPIFlags.USE_FP16))
                Accel.NPU -> Npu.configure(ctx, this)
                else -> Unit
            }
            // Runs after the provider is added, so its config entries come last.
            extra(this)
        }
        // Without a path, bytes must be non-null or the !! throws. The options are closed whether
        // the session is made or not: a made session keeps its own copy.
        return opts.use {
            if (path != null) {
                env.createSession(path, opts)
            } else {
                env.createSession(bytes!!, opts)
            }
        }
    }
}
