/*
 * Runs the app end to end under Robolectric and prints what happens instead of asserting it.
 * Android first creates the application and launches MainActivity, and the example prints the
 * activity's theme, content view and component. A Host over a local VoiceService then records a
 * tone from the Microphone, reads back the WAV header, streams an answer, plays a reply and shows
 * two refusals. Each call waits on its Result, whose await drives the main looper, so the steps
 * run strictly in order.
 */
package live.kiddora.app

import android.util.Base64
import android.view.ViewGroup
import androidx.appcompat.R as AppCompatR
import java.nio.ByteBuffer
import java.nio.ByteOrder
import live.kiddora.stubs.Microphone
import live.kiddora.stubs.Mp3Decoder
import live.kiddora.stubs.VoiceService
import org.json.JSONObject
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app as its hosts run it (see the README): Robolectric, as Android, creates MainApplication from
 * the manifest and launches MainActivity, and this class does React Native's part: it takes the
 * modules from ExploreAudioPackage, resumes their host with an activity, calls them as the JS bundle
 * would, and prints each event and each result. The question comes from -Dquestion.
 */
@RunWith(RobolectricTestRunner::class)
class KiddoraExample {
  companion object {
    @BeforeClass @JvmStatic fun hooks() = Host.reactNativeTestHooks()
  }

  /**
   * A result with no code counts as resolved, and its value is cut to 60 characters, so the Base64
   * WAV prints only its start. A rejection prints its code and any user info as a map.
   */
  private fun show(call: String, result: Result) =
      println("$call -> " + if (result.code == null) "resolved ${result.value.toString().take(60)}" else "rejected ${result.code} ${result.userInfo?.toHashMap() ?: ""}")

  @Test fun run() {
    val question = System.getProperty("question", "Why is the sky blue?")
    println("Android created ${RuntimeEnvironment.getApplication().javaClass.name}")
    // setup() takes the activity through create, start and resume.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val theme = activity.obtainStyledAttributes(AppCompatR.styleable.AppCompatTheme)
    println(
        "Android launched ${activity.javaClass.name}: AppCompat theme " +
            "${theme.hasValue(AppCompatR.styleable.AppCompatTheme_windowActionBar)}, content view " +
            "${activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).javaClass.name}, component " +
            activity.reactActivityDelegate.mainComponentName)
    // A TypedArray must be recycled once it has been read.
    theme.recycle()
    VoiceService().use { service ->
      System.setProperty("kiddora.voice.origin", service.origin)
      val host = Host { println("  event ${it.toHashMap()}") }
      host.grantMicrophone()
      host.resume()
      Mp3Decoder.install()

      println("\n== Explore: the microphone hears 2 s of a 440 Hz tone at a quarter of full scale")
      // Creating the Microphone makes it the source of the next AudioRecord, so it must come
      // before start. Two seconds at 16 kHz is 32,000 samples.
      val microphone = Microphone(Microphone.tone(2.0, 440.0, 0.25))
      show("start(explore-1)", Result().also { host.explore.start("explore-1", it) }.await())
      // Waiting until every sample is read keeps finish from cutting the recording short.
      microphone.drained.await()
      val finished = Result().also { host.explore.finish("explore-1", it) }.await()
      show("finish(explore-1)", finished)
      val wav = ByteBuffer.wrap(Base64.decode(finished.value as String, Base64.DEFAULT)).order(ByteOrder.LITTLE_ENDIAN)
      fun text(at: Int) = String(wav.array(), at, 4)
      // At 32,000 bytes a second (16 kHz, 16-bit, mono), 32,000 samples make 64,000 data bytes,
      // which is 2.0 s. With the 44-byte header that comes to 64,044 bytes in all.
      println(
          "  WAV: ${text(0)} size ${wav.getInt(4)}, ${text(8)}, format ${wav.getShort(20)}, ${wav.getShort(22)} channel, " +
              "${wav.getInt(24)} Hz, ${wav.getShort(34)} bits, ${text(36)} ${wav.getInt(40)} bytes (${wav.getInt(40) / 32_000.0} s); " +
              "${wav.capacity()} bytes in all")

      println("\n== Companion, asked \"$question\", from the stand-in voice service at ${service.origin}")
      val body = JSONObject().put("text", question).toString()
      show("answer(answer-1)", Result().also { host.voice.answer("answer-1", body, "token-0123456789", "child-1", Host.CONSENT, it) }.await())
      show("play(speak-1)", Result().also { host.voice.play("speak-1", body, "token-0123456789", "child-1", Host.CONSENT, it) }.await())

      println("\n== Refusals")
      // The space in the tag makes start reject with scope, as the module test shows.
      show("start(\"explore 2\")", Result().also { host.explore.start("explore 2", it) }.await())
      // An empty binding sends no consent headers, so the service itself refuses with 403.
      show("answer(answer-2) without consent", Result().also { host.voice.answer("answer-2", body, "token-0123456789", "child-1", "{}", it) }.await())
    }
  }
}
