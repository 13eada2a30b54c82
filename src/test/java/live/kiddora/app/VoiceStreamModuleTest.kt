/*
 * Tests VoiceStreamModule against a VoiceService on loopback. Before each test, the origin
 * property is pointed at the service, a resumed Host is built, and the MP3 decoder is installed
 * for ExoPlayer. The server stops after each test. Answer and play calls take a tag, a JSON body,
 * a token, the child and a consent binding, which defaults to Host.CONSENT. The tests cover
 * streamed answer lines, playback to the end, cancel and pause, and refusals made locally or by
 * the service.
 */
package live.kiddora.app

import android.os.Looper
import live.kiddora.stubs.Mp3Decoder
import live.kiddora.stubs.VoiceService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceStreamModuleTest {
  companion object {
    @BeforeClass @JvmStatic fun hooks() = Host.reactNativeTestHooks()
  }

  /**
   * JUnit builds a new instance per test, so each test has its own server and port.
   */
  private val service = VoiceService()
  private lateinit var host: Host

  @Before fun ready() {
    System.setProperty("kiddora.voice.origin", service.origin)
    host = Host()
    host.resume()
    Mp3Decoder.install()
  }

  @After fun close() = service.close()

  private fun body(text: String) = JSONObject().put("text", text).toString()

  private fun answer(tag: String, text: String, binding: String = Host.CONSENT) =
      Result().also { host.voice.answer(tag, body(text), "token-0123456789", "child-1", binding, it) }

  private fun play(tag: String, body: String, binding: String = Host.CONSENT) =
      Result().also { host.voice.play(tag, body, "token-0123456789", "child-1", binding, it) }

  @Test fun answerStreamsEachLineAsAnEvent() {
    assertEquals(true, answer("a-1", "Why is the sky blue").await().value)
    // The service sends one line per word plus a done line: 5 + 1 = 6.
    val lines = List(6) { host.next("answer").also { assertEquals("a-1", it.getString("tag")) }.getString("data") }
    assertEquals(listOf("Why", "is", "the", "sky", "blue"), lines.take(5).map { JSONObject(it).getString("text") })
    assertEquals("done", JSONObject(lines[5]).getString("type"))
  }

  @Test fun playStreamsTheReplyAndPlaysItToTheEnd() {
    val body = JSONObject().put("text", "Hello there, little one").put("playbackRate", 1.0).toString()
    assertEquals(true, play("p-1", body).await().value)
    val sent = service.requests.single()
    assertTrue(sent.getBoolean("stream"))
    // The module sends stream as true and leaves playbackRate out of the request body.
    assertFalse(sent.has("playbackRate"))
    val progress = host.events.filter { it.getString("kind") == "progress" }
    assertTrue(progress.any { it.getBoolean("playing") && it.getDouble("position") > 0 })
    // firstAudioMs appears on exactly one progress event.
    assertEquals(1, progress.count { it.hasKey("firstAudioMs") })
  }

  @Test fun cancelAndPauseStopAnswersAndPlayback() {
    val answering = answer("a-1", "Tell me a story")
    host.voice.cancel("a-1")
    assertEquals("cancelled", answering.await().code)
    val playing = play("p-1", body("Hello"))
    host.voice.cancel("p-1")
    assertEquals("cancelled", playing.await().code)

    val paused = play("p-2", body("Hello"))
    // Running the looper lets playback get under way before the pause.
    shadowOf(Looper.getMainLooper()).idle()
    host.context.onHostPause()
    assertEquals("cancelled", paused.await().code)
  }

  @Test fun refusals() {
    // Without the consent headers the service refuses: the status and its code reach the JS side.
    for (refused in listOf(answer("a-1", "Hi", "{}").await(), play("p-1", body("Hi"), "{}").await())) {
      assertEquals("http_403", refused.code)
      assertEquals(403, refused.userInfo!!.getInt("status"))
      assertEquals("voice_consent_required", refused.userInfo!!.getString("code"))
    }
    // Without the version the binding is incomplete, so the module refuses before sending any
    // request.
    val partial = JSONObject(Host.CONSENT).apply { remove("X-Kiddora-Consent-Version") }.toString()
    assertEquals("invalid_voice_consent_binding", answer("a-2", "Hi", partial).await().code)
    assertEquals("invalid_voice_consent_binding", play("p-2", body("Hi"), partial).await().code)
    // A space in the tag gives not_ready here, where ExploreAudioModule gives scope.
    assertEquals("not_ready", answer("a 3", "Hi").await().code)
    host.context.onHostPause()
    assertEquals("not_ready", play("p-3", body("Hi")).await().code)
    // The service records only requests that pass its header checks, so none of these got through.
    assertTrue(service.requests.isEmpty())
  }
}
