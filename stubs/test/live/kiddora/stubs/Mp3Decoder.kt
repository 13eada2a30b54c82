// Stand-in for the device's MP3 decoder, which Robolectric's MediaCodec lacks: ExoPlayer needs one to
// play the voice service's audio. Each MPEG frame comes out as a frame (1152 samples, mono) of
// silence, which is what the stand-in voice service sends.
package live.kiddora.stubs

import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object Mp3Decoder {
  fun install() {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44_100, 1)
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mp3.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
    ShadowMediaCodec.addDecoder("mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4608) { input, output ->
      if (input.hasRemaining()) output.put(ByteArray(2304))
      input.position(input.limit())
    })
  }
}
