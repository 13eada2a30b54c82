/*
 * Unit-tests VoiceHttpErrors on the JVM alone. binding checks a consent JSON against a child, and
 * code reads a known error code from a small error body.
 */
package live.kiddora.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VoiceHttpErrorsTest {
  private val id = "123e4567-e89b-12d3-a456-426614174000"
  private val full = mapOf(
      "X-Kiddora-Child" to "child-1",
      "X-Kiddora-Purpose" to "shiku_conversation",
      "X-Kiddora-Consent-Id" to id,
      "X-Kiddora-Consent-Version" to "2026-01",
  )

  private fun binding(values: Map<String, String>) = VoiceHttpErrors.binding("child-1", JSONObject(values).toString())

  private fun code(status: Int, body: ByteArray, contentType: String? = "application/json") = VoiceHttpErrors.code(status, body, contentType)

  @Test fun bindingIsNothingOrAllFourKeysForThisChild() {
    // An empty object means no binding and gives an empty map, unlike an incomplete one, which
    // gives null.
    assertEquals(emptyMap<String, String>(), VoiceHttpErrors.binding("child-1", "{}"))
    // Of the four keys, only the consent id and version come back.
    assertEquals(mapOf("X-Kiddora-Consent-Id" to id, "X-Kiddora-Consent-Version" to "2026-01"), binding(full))
    assertNull(binding(full - "X-Kiddora-Consent-Version"))
    assertNull(binding(full + ("X-Kiddora-Child" to "child-2")))
    // A consent id cut short is refused in the same way as a missing key or another child's
    // binding.
    assertNull(binding(full + ("X-Kiddora-Consent-Id" to "123e4567-e89b-12d3-a456")))
  }

  @Test fun codeIsAKnownCodeOfThatStatusFromASmallJsonBody() {
    val consent = """{"code":"voice_consent_required"}""".toByteArray()
    assertEquals("voice_consent_required", code(403, consent))
    assertNull(code(409, consent))
    // The media type is matched ignoring case and parameters, and problem+json counts as JSON.
    assertEquals("voice_consent_required", code(401, consent, "Application/Problem+JSON; charset=utf-8"))
    assertNull(code(401, consent, "text/plain"))
    // A body over 2 KB gives null even though its code is known.
    assertNull(code(403, """{"code":"voice_consent_required","detail":"${"x".repeat(2048)}"}""".toByteArray()))
    // Malformed UTF-8 (0xC3 0x28) in an otherwise valid body.
    assertNull(code(403, """{"code":"voice_consent_required","detail":"""".toByteArray() + byteArrayOf(0xC3.toByte(), 0x28, '"'.code.toByte(), '}'.code.toByte())))
  }
}
