/*
 * Two stateless validators for voice HTTP traffic. binding checks a consent JSON against a child
 * id and the fixed purpose "shiku_conversation", and returns only the consent id and version
 * headers. code maps a small JSON error body to a code listed for its HTTP status. Both return
 * null on any parse error or broken rule instead of throwing, and both read only immutable regexes
 * and tables.
 */
package live.kiddora.app

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Locale
import org.json.JSONObject

object VoiceHttpErrors {
  /**
   * Matches the 8-4-4-4-12 hex UUID layout, in either letter case.
   */
  private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

  /**
   * Matches printable ASCII from '!' to '~', so spaces are not allowed, with a length of 1 to 128.
   */
  private val versionPattern = Regex("^[!-~]{1,128}$")

  // Error codes accepted per HTTP status.
  private val codes = mapOf(
    400 to setOf("invalid_child", "invalid_voice_consent_binding"),
    401 to setOf("voice_consent_required", "parent_auth_required"),
    403 to setOf("voice_consent_required", "invalid_voice_purpose"),
    409 to setOf("voice_consent_changed"),
    429 to setOf("rate_limit", "busy", "provider_limit"),
    503 to setOf("consent_unavailable"),
  )

  // Validates a consent binding JSON and returns the consent headers, an empty map for "{}", or null.
  fun binding(child: String, json: String): Map<String, String>? {
    // "{}" is the shortest valid object, at 2 characters.
    if (json.length < 2 || json.length > 1024) return null
    return try {
      val value = JSONObject(json)
      val allowed = setOf("X-Kiddora-Child", "X-Kiddora-Purpose", "X-Kiddora-Consent-Id", "X-Kiddora-Consent-Version")
      // Any key outside the four headers rejects the whole binding.
      if (value.keys().asSequence().any { it !in allowed }) return null
      if (value.has("X-Kiddora-Child") && value.opt("X-Kiddora-Child") != child) return null
      if (value.has("X-Kiddora-Purpose") && value.opt("X-Kiddora-Purpose") != "shiku_conversation") return null
      when {
        value.length() == 0 -> emptyMap()
        // For example, an object with only Child and Purpose has a length of 2 and gives null.
        value.length() != 4 -> null
        value.opt("X-Kiddora-Child") != child -> null
        value.opt("X-Kiddora-Purpose") != "shiku_conversation" -> null
        else -> {
          // A non-string value, such as a JSON number, fails the cast and gives null.
          val id = value.opt("X-Kiddora-Consent-Id") as? String ?: return null
          val version = value.opt("X-Kiddora-Consent-Version") as? String ?: return null
          if (!uuid.matches(id) || !versionPattern.matches(version)) return null
          mapOf("X-Kiddora-Consent-Id" to id, "X-Kiddora-Consent-Version" to version)
        }
      }
    } catch (_: Exception) {
      null
    }
  }

  // Extracts a known error code from a small JSON error body, or null.
  fun code(status: Int, bytes: ByteArray?, contentType: String?): String? {
    // Only bodies of 1 to 2048 bytes are read.
    if (bytes == null || bytes.isEmpty() || bytes.size > 2048) return null
    // Parameters are removed before comparing, so "Application/JSON; charset=utf-8" passes as
    // "application/json".
    if (contentType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT) !in setOf("application/json", "application/problem+json")) return null
    // For a status not listed in the table, the set is empty and no code is accepted.
    val allowed = codes[status].orEmpty()
    return try {
      // The REPORT decoder throws on invalid UTF-8 instead of replacing bytes, so that case gives
      // null.
      val decoded = Charsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString()
      (JSONObject(decoded).opt("code") as? String)?.takeIf(allowed::contains)
    } catch (_: Exception) {
      null
    }
  }
}
