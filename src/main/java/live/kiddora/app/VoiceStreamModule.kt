/*
 * Bridges two voice requests from JavaScript to the service at origin. play POSTs a JSON body and
 * streams the MP3 reply through a single-use ExoPlayer, reporting progress events. answer streams
 * newline-delimited JSON lines back as events. Playback state (player, playPromise, playTag,
 * watchdog) is changed on the main looper, and each answer request runs on the single worker
 * thread. Both requests carry a caller tag: starting a new one, cancel(tag), or the host leaving
 * the foreground ends the current one, and work checks the tag so that late callbacks do nothing.
 */
package live.kiddora.app

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Registers itself for host lifecycle events so that pausing or destroying the host stops both
 * kinds of request.
 */
class VoiceStreamModule(
    private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), LifecycleEventListener {
    /**
     * Playback state is only read and written inside tasks posted here or in lifecycle callbacks,
     * which keeps the player, promise and tag consistent with each other.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The voice service's origin, read once; the system property kiddora.voice.origin points it elsewhere.
     */
    private val origin = System.getProperty("kiddora.voice.origin", "https://voice.example")
    /**
     * One thread runs the blocking answer calls, so a second answer waits until the first call
     * returns.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Redirects are not followed, so a 3xx reply surfaces as a failure instead of sending the
     * bearer token to another host.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        // Error responses keep only a bounded copy of their body so the connection is released.
        .addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            if (response.isSuccessful) return@addInterceptor response
            // Peeking 2049 bytes copies at most that many bytes before closing, so the rebuilt
            // response holds an in-memory body and no open connection.
            val body = try { response.peekBody(2049L) } finally { response.close() }
            response.newBuilder().body(body).build()
        }
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the player for the current play request, or null when nothing is playing; finish
     * releases it.
     */
    private var player: ExoPlayer? = null
    private var playPromise: Promise? = null
    private var playTag: String? = null
    /**
     * The progress poll for the current playback, kept so finish can remove its pending posts.
     */
    private var watchdog: Runnable? = null
    /**
     * Volatile because the worker thread, cancel and stopAll read and write these together with
     * the answer code.
     */
    @Volatile private var answerCall: Call? = null
    @Volatile private var answerTag: String? = null

    /**
     * Starts true only if the host is already resumed, so a request made before the first resume
     * is rejected by valid.
     */
    @Volatile private var foreground = context.lifecycleState == LifecycleState.RESUMED

    /**
     * Returns a predicate matching a header entry by case-insensitive name, since header maps may
     * keep the server's casing.
     */
    private fun header(name: String): (Map.Entry<String, List<String>>) -> Boolean = {
        it.key.equals(name, ignoreCase = true)
    }

    init {
        context.addLifecycleEventListener(this)
    }

    override fun getName() = "KiddoraVoiceStream"

    override fun onHostResume() { foreground = true }

    override fun onHostPause() {
        foreground = false
        stopAll()
    }

    override fun onHostDestroy() {
        foreground = false
        stopAll()
    }

    /**
     * stopAll is posted instead of called directly, keeping player access on the main looper;
     * shutdownNow interrupts any answer still running on the worker.
     */
    override fun invalidate() {
        main.post { stopAll() }
        worker.shutdownNow()
        context.removeLifecycleEventListener(this)
        super.invalidate()
    }

    /**
     * Every event is sent under this module's name, with tag and kind added to values, so
     * JavaScript can tell which request and which stage it belongs to.
     */
    private fun event(tag: String, kind: String, values: WritableMap = Arguments.createMap()) {
        values.putString("tag", tag)
        values.putString("kind", kind)
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(name, values)
    }

    /**
     * No-op stubs that the JavaScript event emitter calls; events are emitted whether or not
     * listeners are registered.
     */
    @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") name: String) = Unit
    @ReactMethod fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) = Unit

    /**
     * Rejects any request while in the background. The token must contain no CR or LF so it can
     * sit in one header line. For example, a 9-character token or a tag containing a space fails.
     */
    private fun valid(tag: String, body: String, token: String, child: String) =
        foreground &&
            tag.matches(Regex("^[A-Za-z0-9_-]{1,120}$")) &&
            body.length in 2..24000 &&
            token.length in 10..16000 &&
            !token.any { it == '\n' || it == '\r' } &&
            child.matches(Regex("^[A-Za-z0-9_-]{1,120}$"))

    /**
     * The binding entries are added last, so any binding key that repeats one of these names
     * replaces the default value.
     */
    private fun headers(token: String, child: String, binding: Map<String, String>) = mapOf(
        "Authorization" to "Bearer $token",
        "X-Kiddora-Child" to child,
        "X-Kiddora-Purpose" to "shiku_conversation",
        "Content-Type" to "application/json",
        "Accept" to "audio/mpeg, application/json",
    ) + binding

    @ReactMethod fun play(
        tag: String,
        body: String,
        token: String,
        child: String,
        bindingJson: String,
        promise: Promise,
    ) {
        // Everything runs on the main looper, so this request cannot overlap a finish or poll for
        // an earlier one.
        main.post {
            if (!valid(tag, body, token, child)) {
                promise.reject("not_ready", "Reopen the companion to hear its reply.")
                return@post
            }
            val binding = VoiceHttpErrors.binding(child, bindingJson)
            if (binding == null) {
                promise.reject("invalid_voice_consent_binding", "Reopen the companion to start again.")
                return@post
            }
            // Rejects any earlier pending playback with "cancelled" before this promise takes its
            // place.
            finish("cancelled")
            playTag = tag
            playPromise = promise
            // started and last drive the watchdog. last moves forward only when the playback
            // position advances.
            val started = SystemClock.elapsedRealtime()
            var last = started
            var lastPosition = 0L
            var first = false
            // playTag and playPromise are set before this block, so any exception here rejects
            // this request's own promise with stream_failed.
            try {
                val payload = JSONObject(body)
                payload.put("stream", true)
                val rate = payload.optDouble("playbackRate", 0.9)
                // The rate defaults to 0.9 and is applied on the player, not sent to the server.
                // For example, 1.2 throws, and the request ends as stream_failed.
                if (!rate.isFinite() || rate < 0.75 || rate > 1.15) throw IOException("invalid_playback_rate")
                payload.remove("playbackRate")
                val upstream = OkHttpDataSource.Factory(client)
                    .setDefaultRequestProperties(headers(token, child, binding))
                val source = ProgressiveMediaSource.Factory(DataSource.Factory {
                    val source = upstream.createDataSource()
                    // One-shot POST source: no restarts, only audio from the expected provider, bounded size.
                    object : DataSource by source {
                        // Tracks whether this source has already been opened and how many bytes it
                        // has returned.
                        var opened = false
                        var total = 0

                        override fun open(spec: DataSpec): Long {
                            // The body is a POST with no range support, so a second open or a seek
                            // to a later position is refused.
                            if (opened || spec.position != 0L) throw IOException("stream_restart_denied")
                            opened = true
                            val length = source.open(
                                spec.buildUpon()
                                    .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                                    .setHttpBody(payload.toString().toByteArray(Charsets.UTF_8))
                                    .build(),
                            )
                            val headers = source.responseHeaders
                            val provider = headers.entries.firstOrNull(header("X-Shiku-Provider"))?.value?.firstOrNull()
                            val contentType = headers.entries.firstOrNull(header("Content-Type"))?.value?.firstOrNull()
                                ?.substringBefore(';')
                            // The reply must name the expected provider in its provider header and
                            // have an MP3 media type, ignoring parameters after ';'. Any other
                            // reply is closed and treated as a failed load.
                            if (provider != "elevenlabs" || contentType !in listOf("audio/mpeg", "audio/mp3")) {
                                source.close()
                                throw IOException("invalid_stream")
                            }
                            return length
                        }

                        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                            val read = source.read(buffer, offset, length)
                            if (read > 0) {
                                total += read
                                // Counts bytes across all reads. A stream longer than 2,000,000
                                // bytes fails, even while it is still playing.
                                if (total > 2_000_000) throw IOException("stream_too_large")
                            }
                            return read
                        }
                    }
                })
                // No retry at all: a minimum retry count of 0 alone still retries, and the retry's
                // stream_restart_denied would hide the first error, such as an HTTP refusal.
                .setLoadErrorHandlingPolicy(object : DefaultLoadErrorHandlingPolicy(0) {
                    // Returning TIME_UNSET tells the player not to retry, so a load error becomes
                    // a player error on the first failure.
                    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo) = C.TIME_UNSET
                })
                .createMediaSource(MediaItem.Builder()
                    .setUri(Uri.parse("$origin/api/tts"))
                    .setMimeType("audio/mpeg")
                    .build())
                // A new player is built for each request and stored at once, so finish can release
                // it even if setup fails later.
                val exo = ExoPlayer.Builder(context).build().also { player = it }
                exo.setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(), true)
                exo.addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // The tag check drops callbacks from a player whose request was already
                        // finished or replaced.
                        if (playTag != tag) return
                        val (code, info) = playbackFailure(error)
                        finish(code, info)
                    }

                    override fun onPlaybackStateChanged(state: Int) {
                        // Reaching the natural end resolves the promise with true.
                        if (playTag == tag && state == Player.STATE_ENDED) finish(null)
                    }
                })
                // Reports progress and stops playback that stalls or runs too long.
                val poll = object : Runnable {
                    override fun run() {
                        // Returning without reposting ends the loop once the request is finished
                        // or replaced.
                        if (playTag != tag) return
                        val now = SystemClock.elapsedRealtime()
                        val position = exo.currentPosition.coerceAtLeast(0L)
                        if (position > lastPosition) {
                            lastPosition = position
                            last = now
                        }
                        // Stops after 45 seconds in total, or after 12 seconds with no advance in
                        // position. For example, playback stuck at 3.0 s since 20,000 ms ends at
                        // 32,001 ms.
                        if (now - started > 45_000 || now - last > 12_000) {
                            finish("stream_timeout")
                            return
                        }
                        val status = Arguments.createMap().apply {
                            putDouble("position", position / 1_000.0)
                            putDouble("duration", exo.duration.takeIf { it > 0L }?.div(1_000.0) ?: 0.0)
                            putBoolean("playing", exo.isPlaying)
                            // firstAudioMs is sent only once: on the first poll that sees the
                            // player playing, measured from when play began setup.
                            if (exo.isPlaying && !first) {
                                first = true
                                putDouble("firstAudioMs", (now - started).toDouble())
                            }
                        }
                        event(tag, "progress", status)
                        // Polls every 100 ms while the request is current.
                        main.postDelayed(this, 100)
                    }
                }.also { watchdog = it }
                // The poll is posted only after playback starts, so its first run sees a prepared
                // player.
                exo.setMediaSource(source)
                exo.setPlaybackSpeed(rate.toFloat())
                exo.prepare()
                exo.play()
                main.post(poll)
            } catch (error: Exception) {
                finish("stream_failed")
            }
        }
    }

    private fun httpFailureInfo(status: Int, body: ByteArray?, contentType: String?) =
        Arguments.createMap().apply {
            putInt("status", status)
            VoiceHttpErrors.code(status, body, contentType)?.let { putString("code", it) }
        }

    /**
     * Follows the cause chain at most 12 levels. The first invalid HTTP response with a status
     * from 400 to 599 becomes http_<status>, with status and any decoded code attached. For
     * example, a 429 gives "http_429". Anything else becomes stream_failed.
     */
    private fun playbackFailure(error: Throwable?): Pair<String, WritableMap?> {
        var current = error
        repeat(12) {
            val cause = current ?: return "stream_failed" to null
            if (cause is HttpDataSource.InvalidResponseCodeException && cause.responseCode in 400..599) {
                return "http_${cause.responseCode}" to httpFailureInfo(
                    cause.responseCode,
                    cause.responseBody,
                    cause.headerFields.entries.firstOrNull(header("Content-Type"))?.value?.firstOrNull(),
                )
            }
            current = cause.cause
        }
        return "stream_failed" to null
    }

    /**
     * State is cleared before the player is released and the promise settled, so late listener or
     * poll callbacks see no matching tag and do nothing. A null code resolves with true, and any
     * other code rejects.
     */
    private fun finish(code: String?, info: WritableMap? = null) {
        val promise = playPromise
        playPromise = null
        playTag = null
        watchdog?.let(main::removeCallbacks)
        watchdog = null
        try {
            player?.release()
        } catch (error: Exception) {
            // Release failures are ignored; the player is dropped either way.
        } finally {
            player = null
        }
        if (code == null) promise?.resolve(true)
        else if (info != null) promise?.reject(code, "Companion playback stopped. Tap to try again.", info)
        else promise?.reject(code, "Companion playback stopped. Tap to try again.")
    }

    /**
     * Validation and setup run on the calling thread. Only the blocking network call and line
     * reading run on the worker.
     */
    @ReactMethod fun answer(
        tag: String,
        body: String,
        token: String,
        child: String,
        bindingJson: String,
        promise: Promise,
    ) {
        if (!valid(tag, body, token, child)) {
            promise.reject("not_ready", "Reopen the companion.")
            return
        }
        val binding = VoiceHttpErrors.binding(child, bindingJson)
        if (binding == null) {
            promise.reject("invalid_voice_consent_binding", "Reopen the companion to start again.")
            return
        }
        // Cancelling the earlier call makes its worker task reject with "cancelled". answerTag is
        // replaced so that the earlier task's tag checks fail.
        answerCall?.cancel()
        answerTag = tag
        val call = client.newCall(Request.Builder()
            .url("$origin/api/gk/stream")
            .headers(headersOf(*headers(token, child, binding).flatMap { listOf(it.key, it.value) }.toTypedArray()))
            .header("Accept", "application/x-ndjson")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build())
        answerCall = call
        worker.execute {
            try {
                call.execute().use { response ->
                    if (call.isCanceled() || answerTag != tag || !foreground) throw IOException()
                    if (!response.isSuccessful) {
                        // The interceptor has already cut the error body to 2049 bytes, so this
                        // peek reads no more than that.
                        val bounded = response.peekBody(2049L).bytes()
                        val info = httpFailureInfo(response.code, bounded, response.header("Content-Type"))
                        if (call.isCanceled() || answerTag != tag || !foreground) throw IOException()
                        promise.reject("http_${response.code}", "Companion reply is unavailable.", info)
                        return@use
                    }
                    if (response.header("Content-Type")?.substringBefore(';') != "application/x-ndjson") throw IOException()
                    val source = response.body?.source() ?: throw IOException()
                    var characters = 0
                    var lines = 0
                    while (!source.exhausted()) {
                        // Every line, including the last, must end with a line break within 24,000
                        // bytes. Otherwise the read throws and the request fails.
                        val line = source.readUtf8LineStrict(24_000)
                        characters += line.length
                        lines += 1
                        // Caps the whole reply at 24,000 characters of line text and 40 lines. The
                        // 41st line fails the request even if it is short.
                        if (characters > 24_000 || lines > 40) throw IOException()
                        if (call.isCanceled() || answerTag != tag || !foreground) throw IOException()
                        // Each line is sent as raw text. Lines already emitted stay with
                        // JavaScript if a later line fails.
                        event(tag, "answer", Arguments.createMap().apply { putString("data", line) })
                    }
                    if (call.isCanceled() || answerTag != tag || !foreground) throw IOException()
                    promise.resolve(true)
                }
            } catch (error: Exception) {
                promise.reject(
                    if (call.isCanceled() || answerTag != tag || !foreground) "cancelled" else "stream_failed",
                    "Companion reply stopped. Tap to try again.",
                )
            } finally {
                // State is cleared only if no newer answer has taken over, so a newer call stays
                // cancellable.
                if (answerTag == tag) {
                    answerCall = null
                    answerTag = null
                }
            }
        }
    }

    /**
     * The playback check is posted to the main looper with the playback state. The answer fields
     * are volatile, so they are checked directly.
     */
    @ReactMethod fun cancel(tag: String) {
        main.post {
            if (playTag == tag) finish("cancelled")
        }
        if (answerTag == tag) answerCall?.cancel()
    }

    /**
     * Ends playback as cancelled and cancels the answer call. Clearing answerTag also makes a
     * running answer task report "cancelled".
     */
    private fun stopAll() {
        finish("cancelled")
        answerCall?.cancel()
        answerCall = null
        answerTag = null
    }
}
