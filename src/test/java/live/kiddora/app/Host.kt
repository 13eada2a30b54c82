package live.kiddora.app

import android.Manifest
import android.app.Activity
import android.media.AudioRecord
import android.media.MediaFormat
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.soloader.SoLoader
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock

/**
 * Plays React Native's part for the app's native modules, as the JS side would: the host context
 * over the Robolectric application, whose event emitter records each event (and hands it to
 * [onEvent]), the modules as [ExploreAudioPackage] creates them, and the activity that resumes it.
 */
class Host(private val onEvent: (ReadableMap) -> Unit = {}) {
  val events = LinkedBlockingQueue<ReadableMap>()
  private val emitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      events.add(data as ReadableMap)
      onEvent(data)
    }
  }
  val context = object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
  }
  private val modules = ExploreAudioPackage().createNativeModules(context)
  val explore = modules[0] as ExploreAudioModule
  val voice = modules[1] as VoiceStreamModule

  fun grantMicrophone() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)

  fun resume() = context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

  /** The next event of [kind], skipping others. */
  fun next(kind: String): ReadableMap {
    while (true) {
      val event = checkNotNull(events.poll(10, TimeUnit.SECONDS)) { "no $kind event" }
      if (event.getString("kind") == kind) return event
    }
  }

  /** The device's MP3 decoder, which Robolectric lacks: each MPEG frame comes out as a frame (1152 samples) of silence. */
  fun mp3Decoder() {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44_100, 1)
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
    ShadowMediaCodec.addDecoder("mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4608) { input, output ->
      if (input.hasRemaining()) output.put(ByteArray(2304))
      input.position(input.limit())
    })
  }

  companion object {
    /** React Native's own test hooks: no native library is loaded, and the feature flags are local. */
    fun reactNativeTestHooks() {
      SoLoader.setInTestMode()
      ReactNativeFeatureFlagsForTests.setUp()
    }
  }
}

/**
 * The microphone: it hands out [samples] paced like a real one, moving the clock by what each read
 * holds, then has nothing more until the recorder stops; after that it holds the recorder open
 * until [closing] opens.
 */
class Microphone(samples: ShortArray, private val closing: CountDownLatch = CountDownLatch(0)) : ShadowAudioRecord.AudioRecordSource {
  private val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      .apply { asShortBuffer().put(samples) }.array()
  private var offset = 0
  val drained = CountDownLatch(1)
  lateinit var recorder: AudioRecord

  init {
    ShadowAudioRecord.setSourceProvider { recorder = it; this }
  }

  override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
    val read = minOf(sizeInBytes, bytes.size - offset)
    if (read > 0 && recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
      bytes.copyInto(audioData, offsetInBytes, offset, offset + read)
      offset += read
      // 16 kHz mono 16-bit: 32 bytes a millisecond.
      ShadowSystemClock.advanceBy(Duration.ofMillis(read / 32L))
      Thread.sleep(1)
      return read
    }
    drained.countDown()
    while (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) Thread.sleep(1)
    closing.await()
    return 0
  }

  companion object {
    /** [seconds] of a sine at [hz] and [amplitude] (of full scale), 16 kHz. */
    fun tone(seconds: Double, hz: Double, amplitude: Double) = ShortArray((seconds * 16_000).toInt()) {
      (amplitude * 32767 * Math.sin(2 * Math.PI * hz * it / 16_000)).toInt().toShort()
    }
  }
}

/** A promise as the JS side gets it: resolved with a value, or rejected with a code and its user info. */
class Result : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var userInfo: ReadableMap? = null
  val isSettled get() = settled.count == 0L

  /**
   * Waits for the promise while running the main looper, a millisecond of clock each real one: work
   * posted to it, and ExoPlayer's timed work, runs only as the clock moves.
   */
  fun await(): Result = apply {
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
    while (!settled.await(1, TimeUnit.MILLISECONDS)) {
      check(System.nanoTime() < deadline) { "the promise was not settled" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    }
  }

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  private fun fail(code: String?, userInfo: WritableMap? = null) {
    this.code = code
    this.userInfo = userInfo
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = fail(code)
  override fun reject(code: String, throwable: Throwable?) = fail(code)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code)
  override fun reject(throwable: Throwable) = fail(null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, userInfo)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, userInfo)
  @Deprecated("as in Promise") override fun reject(message: String) = fail(null)
}
