/*
 * Records one short microphone turn at a time for JavaScript and returns it as a Base64 WAV
 * string. start checks foreground state, permission, tag format and audio focus, then starts a
 * reader thread that copies 16 kHz mono 16-bit PCM into the turn's fixed buffer and emits meter
 * events. finish stops the recorder, waits on the turn's latch on the completion executor and
 * wraps the bytes in a 44-byte WAV header. discard is the shared teardown for focus loss, pause,
 * destroy, cancel and new starts: it clears turn, zeroes the data and parks the turn in draining
 * until its thread counts the latch down.
 */
package live.kiddora.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt

class ExploreAudioModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), LifecycleEventListener {
  private val privateCaptureEnabled = true
  private class Turn(
    val tag: String,
    val recorder: AudioRecord,
  ) {
    /**
     * Twelve seconds of audio at 16,000 samples per second and 2 bytes per sample gives 384,000
     * bytes, matching the 12,000 ms cap in the reader loop.
     */
    val data = ByteArray(12 * 16_000 * 2)
    var used = 0
    /**
     * Counted down once the recorder is released, or by start's failure path when no thread ran.
     */
    val finished = CountDownLatch(1)
    @Volatile var active = true
    @Volatile var cancelled = false
    /**
     * Checked and set under the turn's lock, so "stopped" is emitted at most once even when the
     * reader thread and discard both reach stopped().
     */
    @Volatile var stopNotified = false
  }

  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * Negative focus changes are the loss codes, and any loss ends the current turn.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    if (focusChange < 0) discard()
  }
  /**
   * A single thread, so waits from finish and cancelAndWait run one at a time away from the bridge
   * thread.
   */
  private val completion = Executors.newSingleThreadExecutor()
  @Volatile private var turn: Turn? = null
  /**
   * The last discarded turn, kept so start and cancelAndWait can see whether its reader thread has
   * finished.
   */
  @Volatile private var draining: Turn? = null
  @Volatile private var foreground = false
  override fun getName() = "KiddoraExploreAudio"
  override fun onHostResume() { foreground = true }
  override fun onHostPause() {
    foreground = false
    discard()
  }
  override fun onHostDestroy() {
    foreground = false
    discard()
  }

  init {
    context.addLifecycleEventListener(this)
  }
  override fun invalidate() {
    discard()
    completion.shutdownNow()
    context.removeLifecycleEventListener(this)
    super.invalidate()
  }

  /**
   * The event name is the module name. Exceptions from the emitter are swallowed, so teardown and
   * the reader thread carry on.
   */
  private fun emit(tag: String, kind: String, extra: WritableMap = Arguments.createMap()) {
    extra.putString("tag", tag)
    extra.putString("kind", kind)
    try { context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(name, extra) } catch (_: Exception) {}
  }
  private fun stopped(current: Turn) { synchronized(current) {
    if (current.stopNotified) return
    current.stopNotified = true
  }
    emit(current.tag, "stopped") }

  @ReactMethod
  @Synchronized
  fun start(tag: String, promise: Promise) {
    discard()
    // An open latch means the old AudioRecord may not be released yet, so the start is refused
    // rather than opening a second recorder.
    if (draining?.finished?.count?.let { it > 0 } == true) {
      promise.reject("audio_busy", "The previous microphone is still closing. Try again shortly.")
      return
    }
    // The gate must not touch microphones, permissions, or focus.
    if (!privateCaptureEnabled) { promise.reject("disabled", "Explore voice is disabled in this private APK."); return }
    if (!foreground || context.currentActivity == null || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("not_ready", "Start voice from the active Explore screen after permission."); return
    }
    // Allows 1 to 120 letters, digits, underscores or hyphens. For example, "turn_7" passes and "a
    // b" is rejected.
    if (!Regex("^[A-Za-z0-9_-]{1,120}$").matches(tag)) { promise.reject("scope", "Start a new voice turn."); return }
    if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      promise.reject("audio_focus", "Voice is unavailable. You can keep tapping."); return
    }
    var ready = false
    var recorder: AudioRecord? = null
    var nextTurn: Turn? = null
    try {
      // A non-positive size signals an error. The recorder buffer is twice this value, with a
      // floor of 4096 bytes.
      val min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      if (min <= 0) throw IllegalStateException()
      recorder =
        AudioRecord.Builder()
          .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
          .setAudioFormat(AudioFormat.Builder().setSampleRate(16_000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
          .setBufferSizeInBytes(maxOf(min * 2, 4096))
          .build()
      if (recorder.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException()
      nextTurn = Turn(tag, recorder)
      // Set before recording starts so that the reader's turn === current check holds. If a later
      // step throws, discard at the end clears it.
      turn = nextTurn
      recorder.startRecording()
      if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException()
      val current = nextTurn
      Thread(
        {
          val buffer = ByteArray(2048)
          try {
            val started = SystemClock.elapsedRealtime()
            var lastMeter = started
            var meterSequence = 0
            var meterSquares = 0.0
            var meterSamples = 0
            // Ends when finish or discard clears active, the app leaves the foreground, or another
            // turn replaces this one.
            while (current.active && foreground && turn === current) {
              if (SystemClock.elapsedRealtime() - started >= 12_000) { current.cancelled = true; break }
              val read = current.recorder.read(buffer, 0, buffer.size)
              // finish clears active before stopping, so a failed read after a deliberate stop
              // does not mark the turn cancelled.
              if (read <= 0) { if (current.active) current.cancelled = true; break }
              for (offset in 0 until read - (read % 2) step 2) {
                // Builds a little-endian sample: the low byte is masked, and toShort sign-extends
                // the high byte. Bytes 0x00, 0x80 give -32768, which scales to -1.0.
                val sample = ((buffer[offset].toInt() and 0xff) or (buffer[offset + 1].toInt() shl 8)).toShort() / 32768.0
                meterSquares += sample * sample
                meterSamples++
              }
              synchronized(current) {
                // Skips the copy once the turn was finished or discarded, so data that was already
                // zeroed is not refilled.
                if (!current.active || turn !== current) return@synchronized
                // Cancels the turn on overflow rather than keeping a truncated recording.
                if (current.used + read > current.data.size) { current.cancelled = true; current.active = false; return@synchronized }
                buffer.copyInto(current.data, current.used, 0, read)
                current.used += read
              }
              val now = SystemClock.elapsedRealtime()
              if (now - lastMeter >= 100 && meterSamples > 0 && current.active && !current.cancelled && foreground && turn === current) {
                val rms = sqrt(meterSquares / meterSamples)
                // An RMS of 0.1 gives -20 dBFS and 1.0 gives 0. Silence is reported as -160.
                val dbfs = if (rms > 0.0) (20.0 * log10(rms)).coerceIn(-160.0, 0.0) else -160.0
                emit(current.tag, "meter", Arguments.createMap().apply {
                  putInt("sequence", meterSequence)
                  putDouble("elapsedMs", (now - started).toDouble())
                  putDouble("rmsDbfs", dbfs)
                  putBoolean("available", true)
                })
                lastMeter = now
                meterSequence += 1
                meterSquares = 0.0
                meterSamples = 0
              }
            }
          } catch (_: Exception) {
            if (current.active) current.cancelled = true
          } finally {
            // Runs on every exit path. A cancelled turn is wiped here and reported as stopped, and
            // the latch is released last so waiters see a released recorder.
            current.active = false
            try { current.recorder.stop() } catch (_: Exception) {}
            try { current.recorder.release() } catch (_: Exception) {}
            buffer.fill(0)
            if (current.cancelled) {
              synchronized(current) { current.data.fill(0); current.used = 0 }
              stopped(current)
            }
            current.finished.countDown()
          }
        },
        "KiddoraExploreMemoryAudio",
      ).start()
      // Marks the recorder as owned by the running thread, so the failure path below does not
      // release it.
      ready = true
      try {
        promise.resolve(true)
        return
      } catch (_: Exception) {}
    } catch (_: Exception) {}
    discard()
    if (!ready) {
      try { recorder?.release() } catch (_: Exception) {}
      // No reader thread will count this latch down, so it is done here to keep draining from
      // blocking later starts.
      nextTurn?.finished?.countDown()
    }
    promise.reject("unavailable", "Voice is unavailable. You can keep tapping.")
  }

  @ReactMethod
  fun finish(tag: String, promise: Promise) {
    val current = turn
    // A turn ended by the time cap or a read error is still held in turn, and discarding it
    // abandons focus before the rejection.
    if (current != null && current.tag == tag && current.cancelled) synchronized(this) { if (turn === current) discard() }
    if (current == null || current.tag != tag || current.cancelled || !foreground) { promise.reject("cancelled", "This turn ended."); return }
    // Clearing active ends the reader loop, and stop unblocks a pending read.
    current.active = false
    try { current.recorder.stop() } catch (_: Exception) {}
    completion.execute {
      val encoded =
        if (current.finished.await(2, TimeUnit.SECONDS) && turn === current && !current.cancelled && foreground) {
          synchronized(this) { synchronized(current) {
          if (turn !== current || current.cancelled) { current.data.fill(0); null } else {
            // Drops a trailing odd byte. For example, used = 32001 gives a 32000-byte data chunk.
            val dataChunkSize = current.used - (current.used % 2)
            ByteBuffer.allocate(dataChunkSize + 44).order(ByteOrder.LITTLE_ENDIAN).apply {
              // The RIFF size is the total file length minus 8, which is 36 bytes of header plus
              // the data.
              put("RIFF".toByteArray()); putInt(36 + dataChunkSize); put("WAVEfmt ".toByteArray()); putInt(16)
              // PCM format 1, one channel, 16000 Hz, 32000 bytes per second (16000 × 2), block
              // align 2, 16 bits per sample.
              putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16); put("data".toByteArray())
              putInt(dataChunkSize); put(current.data, 0, dataChunkSize)
            }.let { buffer -> Base64.encodeToString(buffer.array(), Base64.NO_WRAP).also { buffer.array().fill(0); current.data.fill(0); current.used = 0; turn = null; audioManager.abandonAudioFocus(focusListener) } }
          } }
          }
        } else { if (turn === current) discard(); current.data.fill(0); null }
      // The promise is settled on the completion executor thread.
      if (encoded == null) promise.reject("cancelled", "This turn ended.") else promise.resolve(encoded)
    }
  }

  @ReactMethod
  @Synchronized
  fun cancel(tag: String) { if (turn?.tag == tag) discard() }

  @ReactMethod
  fun cancelAndWait(tag: String, promise: Promise) {
    var active: Turn? = null
    synchronized(this) {
      // Prefers the live turn and falls back to the one still draining.
      active = turn?.takeIf { it.tag == tag } ?: draining?.takeIf { it.tag == tag }
      if (active != null && turn === active) discard()
    }
    // Resolves at once when no matching turn exists or its thread has already finished.
    if (active == null || active!!.finished.count == 0L) { promise.resolve(true); return }
    try {
      val current = active!!
      completion.execute {
        try {
          // Waits with no timeout until the reader thread has released the recorder.
          current.finished.await()
          promise.resolve(true)
        } catch (_: InterruptedException) {
          promise.reject("cleanup_interrupted", "Microphone cleanup was interrupted.")
        }
      }
    } catch (_: Exception) {
      // Reached when the executor rejects the task, for example after invalidate has shut it down.
      promise.reject("cleanup_unavailable", "Microphone cleanup is unavailable.")
    }
  }

  /**
   * Leaves releasing the recorder to the reader thread, and only stops it here so that a blocked
   * read returns.
   */
  @Synchronized
  private fun discard() {
    val active = turn
    turn = null
    audioManager.abandonAudioFocus(focusListener)
    if (active == null) return
    draining = active
    // Done under the turn's lock so that it cannot interleave with a copy from the reader thread.
    synchronized(active) { active.cancelled = true; active.active = false; active.data.fill(0); active.used = 0 }
    stopped(active)
    try { active.recorder.stop() } catch (_: Exception) {}
  }

  /**
   * No-op methods that the JavaScript event emitter calls on the native module.
   */
  @ReactMethod fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {}
  @ReactMethod fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Double) {}
}
