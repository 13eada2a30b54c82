// Stand-in for the device's microphone, through Robolectric's AudioRecord: it hands out the samples
// it is given, paced like a real microphone, moving the clock by what each read holds (the clock
// stands still under Robolectric), then has nothing more until the recorder stops; after that it
// holds the recorder open until [closing] opens.
package live.kiddora.stubs

import android.media.AudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

class Microphone(samples: ShortArray, private val closing: CountDownLatch = CountDownLatch(0)) : ShadowAudioRecord.AudioRecordSource {
  private val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      .apply { asShortBuffer().put(samples) }.array()
  private var offset = 0
  /** Opens once all the samples have been read. */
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
