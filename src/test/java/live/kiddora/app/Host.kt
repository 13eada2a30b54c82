package live.kiddora.app

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

  companion object {
    /** The consent binding the JS side passes for child-1: all four keys. */
    val CONSENT = JSONObject()
        .put("X-Kiddora-Child", "child-1")
        .put("X-Kiddora-Purpose", "shiku_conversation")
        .put("X-Kiddora-Consent-Id", "123e4567-e89b-12d3-a456-426614174000")
        .put("X-Kiddora-Consent-Version", "2026-01")
        .toString()

    /**
     * React Native's own test hooks: no native library is loaded, and the feature flags are local;
     * fbjni's loader hands on to SoLoader.
     */
    fun reactNativeTestHooks() {
      SoLoader.setInTestMode()
      NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
      ReactNativeFeatureFlagsForTests.setUp()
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
