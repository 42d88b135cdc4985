/*
 * Serves offline text-to-speech over a method channel, answering requests for free disk space,
 * synthesis, cancellation and disposal. Each synthesis request is validated on the main thread and
 * registered with its own cancel flag. It then runs on a single worker thread that caches one ONNX
 * engine for the most recently used model directory. Replies are always posted back to the main
 * thread. The engine is closed a minute after the last request finishes, on memory pressure or
 * dispose, after certain errors, and after detach once queued work has drained.
 */
package app.offlinetts

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import app.util.AppUtils
import c4.EngineBinding
import c4.EnginePlugin
import d0.MethodCall
import f4.CallResult
import g4.Channel
import g4.CallHandler
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class OfflineVoicePlugin : EnginePlugin, CallHandler, ComponentCallbacks2 {
    private lateinit var channel: Channel
    private lateinit var appContext: Context
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * One worker thread with a queue of three; any task beyond that is rejected with
     * RejectedExecutionException.
     */
    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(3))
    /**
     * Maps each request id to its cancel flag, and entries are removed only while the same flag is
     * still registered.
     */
    private val activeRequests = ConcurrentHashMap<String, AtomicBoolean>()
    private val detached = AtomicBoolean(false)
    private val releaseScheduled = AtomicBoolean(false)
    /**
     * Runs on the main thread and does nothing while detached or while any request is still
     * registered.
     */
    private val releaseTask = Runnable {
        if (!detached.get() && activeRequests.isEmpty()) {
            releaseEngine()
        }
    }
    /**
     * The engine and its model path are replaced on the worker thread, but releaseTask can also
     * clear them from the main thread.
     */
    private var engine: OnnxTextToSpeech? = null
    private var modelPath: String? = null

    override fun onAttachedToEngine(binding: EngineBinding) {
        appContext = binding.applicationContext
        channel = Channel(binding.messenger, "com.wallingtech.inboundstore/offline_voice_pack", 1)
        channel.setHandler(this)
        appContext.registerComponentCallbacks(this)
    }

    override fun onMethodCall(call: MethodCall, result: CallResult) {
        when (call.method) {
            "freeDiskBytes" -> {
                result.success(appContext.filesDir.usableSpace)
            }
            "synthesize" -> {
                val requestId = call.argument<String>("requestId")
                val text = call.argument<String>("text")
                val language = call.argument<String>("language")
                val voiceId = call.argument<String>("voiceId")
                val assetDirs = call.argument<List<String>>("assetDirectories")
                // Speed defaults to 1 when absent, and an integer 2 becomes 2.0f, which passes the
                // 0.5 to 2 range check.
                val speed = call.argument<Number>("speed")?.toFloat() ?: 1f
                // Every invalid input gets the same synthesis_failed code with no message.
                if (requestId == null || requestId.isBlank() || requestId.length > 128 || text == null || text.isBlank() || text.length > 4000 || language == null || voiceId == null || assetDirs == null || assetDirs.size !in 1..8 || !speed.isFinite() || speed < 0.5f || speed > 2f) { result.error("synthesis_failed", null, null); return }
                if (language !in OnnxTextToSpeech.SUPPORTED_LANGUAGES) { result.error("unsupported_language", null, null); return }
                val cancelled = AtomicBoolean(false)
                // At most two requests may be in flight, and each id only once
                if (detached.get() || activeRequests.size >= 2 || activeRequests.putIfAbsent(requestId, cancelled) != null) { result.error("cancelled", null, null); return }
                // Cancels any pending idle release so the engine stays loaded for this request.
                mainHandler.removeCallbacks(releaseTask)
                // If the executor refuses the task, the slot claimed by putIfAbsent is freed
                // before the reply is sent.
                try { executor.execute { synthesize(assetDirs, voiceId, text, language, speed, result, cancelled, requestId) } } catch (_: RejectedExecutionException) { activeRequests.remove(requestId, cancelled); result.error("cancelled", null, null) }
            }
            "cancel" -> { call.argument<String>("requestId")?.let { activeRequests[it]?.set(true) }; result.success(null) }
            "dispose" -> { cancelAll(); scheduleRelease(); result.success(null) }
            else -> result.notImplemented()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {}
    /**
     * Sets detached first so that later finishing requests stop scheduling releases, then cancels
     * all requests. A separate thread waits for queued tasks to finish before it closes the
     * engine, so inference is not cut off mid-run.
     */
    override fun onDetachedFromEngine(binding: EngineBinding) { detached.set(true); channel.setHandler(null); appContext.unregisterComponentCallbacks(this); mainHandler.removeCallbacks(releaseTask); cancelAll(); executor.shutdown(); Thread { executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS); releaseEngine() }.start() }
    override fun onLowMemory() { cancelAll(); scheduleRelease() }
    /**
     * TRIM_MEMORY_RUNNING_LOW and higher levels take the same path as onLowMemory.
     */
    override fun onTrimMemory(level: Int) { if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) { cancelAll(); scheduleRelease() } }

    private fun synthesize(assetDirs: List<String>, voiceId: String, text: String, language: String, speed: Float, result: CallResult, cancelled: AtomicBoolean, requestId: String) {
        // Exactly one branch sets completion, and finishRequest runs before the reply is posted.
        var completion: Pair<String, Any?>? = null
        try {
            val pack = AppUtils.findVoicePack(appContext.filesDir, assetDirs, voiceId)
            val dir = pack.model
            // Cancellation is checked before loading, after loading, through a callback during
            // inference, and again after it.
            if (cancelled.get()) throw TtsException("cancelled")
            if (dir == null) throw TtsException("model_assets_missing")
            checkMemory()
            // The cached engine is reused only when the resolved directory matches modelPath;
            // otherwise the old engine is closed first.
            if (engine == null || modelPath != dir.absolutePath) { engine?.close(); engine = OnnxTextToSpeech(dir); modelPath = dir.absolutePath }
            // A request cancelled during loading drops the engine it just loaded.
            if (cancelled.get()) { releaseEngine(); throw TtsException("cancelled") }
            val audio = mapOf("data" to engine!!.synthesize(text, language, pack.style, speed, cancelled::get), "sampleRate" to engine!!.sampleRate)
            if (cancelled.get()) throw TtsException("cancelled")
            val sampleRate = audio["sampleRate"]
            if (sampleRate !is Int || sampleRate <= 0) throw TtsException("synthesis_failed")
            completion = "data" to mapOf("data" to audio["data"], "sampleRate" to sampleRate)
        } catch (error: TtsException) {
            completion = error.code to null
            // These codes close the engine so the next request reloads it, while cancelled and
            // model_assets_missing keep it loaded.
            if (error.code in setOf("out_of_memory", "model_load_failed", "inference_failed", "output_limit_exceeded", "synthesis_failed")) releaseEngine()
        } catch (_: OutOfMemoryError) {
            completion = "out_of_memory" to null
            releaseEngine()
        } catch (_: Exception) {
            completion = "synthesis_failed" to null
        } finally {
            finishRequest(requestId, cancelled)
        }
        mainHandler.post {
            val output = completion!!
            if (output.first == "data") result.success(output.second) else result.error(output.first, null, null)
        }
    }

    // Refuses to load models when the system is low on memory or has less than 512 MiB available
    private fun checkMemory() {
        val info = ActivityManager.MemoryInfo()
        (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        // With a threshold of 200 MiB the limit is max(512, 400) = 512 MiB; with a threshold of
        // 300 MiB it is 600 MiB.
        if (info.lowMemory || info.availMem < max(512L * 1024L * 1024L, info.threshold * 2)) throw TtsException("out_of_memory")
    }

    private fun cancelAll() { activeRequests.values.forEach { it.set(true) } }
    // Releases the engine once no request has arrived for a minute
    private fun finishRequest(requestId: String, cancelled: AtomicBoolean) { activeRequests.remove(requestId, cancelled); if (!detached.get()) { mainHandler.removeCallbacks(releaseTask); mainHandler.postDelayed(releaseTask, 60_000) } }
    /**
     * The flag lets only one release task wait on the executor at a time, and that task runs after
     * any synthesis already queued.
     */
    private fun scheduleRelease() { if (releaseScheduled.compareAndSet(false, true)) try { executor.execute { releaseScheduled.set(false); releaseEngine() } } catch (_: RejectedExecutionException) {} }
    private fun releaseEngine() { engine?.close(); engine = null; modelPath = null }

    companion object {
        @JvmField
        val REQUIRED_ASSETS = listOf("tts.json", "unicode_indexer.json", "duration_predictor.onnx", "text_encoder.onnx", "vector_estimator.onnx", "vocoder.onnx")
    }
}
