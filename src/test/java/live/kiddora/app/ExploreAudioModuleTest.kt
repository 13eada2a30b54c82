/*
 * Tests ExploreAudioModule's recording turns on a fresh Host per test, with microphone permission
 * granted and the host context resumed. A Microphone created before each start feeds its samples
 * through Robolectric's AudioRecord, and each module call is awaited through a Result. The tests
 * check the meter event, the WAV that finish resolves, cancel ending a turn once, cancelAndWait
 * waiting for the recorder, and the refusals and endings. Host.next takes events off the queue, so
 * later checks see only what is left.
 */
package live.kiddora.app

import android.media.AudioManager
import android.media.AudioRecord
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import kotlin.math.log10
import live.kiddora.stubs.Microphone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExploreAudioModuleTest {
  companion object {
    @BeforeClass @JvmStatic fun hooks() = Host.reactNativeTestHooks()
  }

  private lateinit var host: Host

  @Before fun ready() {
    host = Host()
    host.grantMicrophone()
    host.resume()
  }

  private fun start(tag: String) = Result().also { host.explore.start(tag, it) }.await()

  @Test fun turnResolvesTheWavOfWhatTheMicrophoneHeard() {
    val samples = Microphone.tone(1.0, 440.0, 0.1)
    val microphone = Microphone(samples)
    assertEquals(true, start("turn-1").value)
    microphone.drained.await()
    val meter = host.next("meter")
    assertEquals("turn-1", meter.getString("tag"))
    // A sine of amplitude 0.1 has an RMS of 0.1 / √2.
    assertEquals(20 * log10(0.1 / Math.sqrt(2.0)), meter.getDouble("rmsDbfs"), 0.2)
    // elapsedMs follows the clock, which Microphone advances by the length of each read.
    assertTrue(meter.getDouble("elapsedMs") >= 100)

    val wav = ByteBuffer.wrap(Base64.decode(Result().also { host.explore.finish("turn-1", it) }.await().value as String, Base64.DEFAULT))
        .order(ByteOrder.LITTLE_ENDIAN)
    fun text(at: Int) = String(wav.array(), at, 4)
    assertEquals(listOf("RIFF", "WAVE", "fmt ", "data"), listOf(text(0), text(8), text(12), text(36)))
    // The RIFF size counts everything after its first 8 bytes: 36 + 16,000 × 2 = 32,036.
    assertEquals(36 + samples.size * 2, wav.getInt(4))
    // These are a 16-byte fmt chunk, PCM (format 1), mono, 16 kHz, a byte rate of 16,000 × 2 =
    // 32,000, a block align of 2, and 16 bits.
    assertEquals(listOf(16, 1, 1, 16_000, 32_000, 2, 16), listOf(wav.getInt(16), wav.getShort(20).toInt(), wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(28), wav.getShort(32).toInt(), wav.getShort(34).toInt()))
    assertEquals(samples.size * 2, wav.getInt(40))
    // Samples start after the 44-byte header, and the short view keeps the buffer's little-endian
    // order.
    assertArrayEquals(samples, ShortArray(samples.size).also { wav.position(44); wav.asShortBuffer().get(it) })
  }

  @Test fun cancelEndsTheTurnOnceAndCancelAndWaitWaitsForTheRecorder() {
    Microphone(Microphone.tone(0.5, 440.0, 0.1))
    start("turn-1")
    host.explore.cancel("turn-1")
    // A second cancel of an ended turn is ignored, so the check below finds no second stopped
    // event.
    host.explore.cancel("turn-1")
    assertEquals("turn-1", host.next("stopped").getString("tag"))
    assertEquals("cancelled", Result().also { host.explore.finish("turn-1", it) }.await().code)
    assertTrue(host.events.none { it.getString("kind") == "stopped" })
    assertEquals(true, Result().also { host.explore.cancelAndWait("turn-1", it) }.await().value)

    val closing = CountDownLatch(1)
    // With no samples this Microphone drains at once. After recording stops, it holds the recorder
    // open until closing opens.
    val microphone = Microphone(ShortArray(0), closing)
    start("turn-2")
    microphone.drained.await()
    val waited = Result().also { host.explore.cancelAndWait("turn-2", it) }
    Thread.sleep(200)
    // After 200 ms of real time, cancelAndWait has not settled, because the recorder is still
    // closing.
    assertFalse(waited.isSettled)
    closing.countDown()
    assertEquals(true, waited.await().value)
    assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.recorder.state)
  }

  @Test fun refusalsAndEndings() {
    Microphone(Microphone.tone(0.5, 440.0, 0.1))
    // A tag with a space is refused with scope.
    assertEquals("scope", start("a b").code)

    // Not resumed, then resumed without the microphone permission.
    val paused = Host().apply { grantMicrophone() }
    assertEquals("not_ready", Result().also { paused.explore.start("turn", it) }.await().code)
    // The denial applies to the shared application, so the resumed host refuses too. The grant
    // below restores the permission for the later turns.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
    assertEquals("not_ready", start("turn").code)
    host.grantMicrophone()

    // A turn whose recorder is still closing keeps the next one from opening the microphone.
    val closing = CountDownLatch(1)
    val held = Microphone(ShortArray(0), closing)
    start("turn-1")
    held.drained.await()
    assertEquals("audio_busy", start("turn-2").code)
    assertEquals("turn-1", host.next("stopped").getString("tag"))
    closing.countDown()
    assertEquals(true, Result().also { host.explore.cancelAndWait("turn-1", it) }.await().value)

    // A turn that outgrows its 12 s ends by itself; finish then gives back its audio focus.
    Microphone(Microphone.tone(12.5, 440.0, 0.1))
    assertEquals(true, start("turn-5").value)
    assertEquals("turn-5", host.next("stopped").getString("tag"))
    val audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
    // Abandoning with a fresh listener first means the check below passes only if finish then
    // abandons the module's own listener.
    audio.abandonAudioFocus {}
    assertEquals("cancelled", Result().also { host.explore.finish("turn-5", it) }.await().code)
    assertEquals(shadowOf(audio).lastAudioFocusRequest.listener, shadowOf(audio).lastAbandonedAudioFocusListener)
    Result().also { host.explore.cancelAndWait("turn-5", it) }.await()

    // Losing audio focus, or the host pausing, ends a live turn.
    Microphone(Microphone.tone(0.5, 440.0, 0.1))
    assertEquals(true, start("turn-3").value)
    // Calls the module's focus listener, as Robolectric recorded it, with a transient loss.
    shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    assertEquals("turn-3", host.next("stopped").getString("tag"))
    assertEquals("cancelled", Result().also { host.explore.finish("turn-3", it) }.await().code)
    Result().also { host.explore.cancelAndWait("turn-3", it) }.await()

    assertEquals(true, start("turn-4").value)
    host.context.onHostPause()
    assertEquals("turn-4", host.next("stopped").getString("tag"))
    assertEquals("cancelled", Result().also { host.explore.finish("turn-4", it) }.await().code)
  }
}
