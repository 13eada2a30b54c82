// Stand-in for the companion's voice service (https://voice.example), which cannot be reached from
// here: a small HTTP server on 127.0.0.1, at a port of the system's choosing, with the service's two
// endpoints. It checks what the app sends and refuses with the JSON errors the app understands. It
// answers from the request's own text: /api/tts with silent MP3 frames, about 70 ms a character (a
// speech renderer is not rebuilt), /api/gk/stream with one NDJSON line a word of the text.
package live.kiddora.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

class VoiceService : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  val origin get() = "http://127.0.0.1:${server.address.port}"
  /** The bodies of the requests it has answered, in order. */
  val requests = CopyOnWriteArrayList<JSONObject>()

  init {
    server.createContext("/api/tts") { exchange ->
      serve(exchange, "Content-Type" to "audio/mpeg", "X-Shiku-Provider" to "elevenlabs") { text ->
        // A frame of MPEG-1 Layer III at 32 kbps, 44.1 kHz, mono holds 1152 samples (26 ms) in 104
        // bytes; with zeroed side information it decodes to silence.
        val frame = ByteArray(104).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x10; it[3] = 0xC0.toByte() }
        repeat(maxOf(1, text.length * 70 / 26)) { write(frame) }
      }
    }
    server.createContext("/api/gk/stream") { exchange ->
      serve(exchange, "Content-Type" to "application/x-ndjson") { text ->
        for (word in text.split(Regex("\\s+")).filter(String::isNotEmpty)) {
          write("${JSONObject().put("type", "delta").put("text", word)}\n".toByteArray())
          flush()
        }
        write("${JSONObject().put("type", "done")}\n".toByteArray())
      }
    }
    server.executor = Executors.newCachedThreadPool()
    server.start()
  }

  private fun serve(exchange: HttpExchange, vararg answerHeaders: Pair<String, String>, answer: OutputStream.(String) -> Unit) {
    try {
      val headers = exchange.requestHeaders
      val refusal = when {
        headers.getFirst("Authorization")?.startsWith("Bearer ") != true -> 401 to "parent_auth_required"
        headers.getFirst("X-Kiddora-Child").isNullOrEmpty() -> 400 to "invalid_child"
        headers.getFirst("X-Kiddora-Purpose") != "shiku_conversation" -> 403 to "invalid_voice_purpose"
        headers.getFirst("X-Kiddora-Consent-Id") == null || headers.getFirst("X-Kiddora-Consent-Version") == null -> 403 to "voice_consent_required"
        else -> null
      }
      if (refusal != null) {
        val body = JSONObject().put("code", refusal.second).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(refusal.first, body.size.toLong())
        exchange.responseBody.write(body)
        return
      }
      val request = JSONObject(String(exchange.requestBody.readBytes()))
      requests.add(request)
      answerHeaders.forEach { exchange.responseHeaders.add(it.first, it.second) }
      exchange.sendResponseHeaders(200, 0)
      exchange.responseBody.answer(request.optString("text"))
    } finally {
      exchange.close()
    }
  }

  override fun close() = server.stop(0)
}
