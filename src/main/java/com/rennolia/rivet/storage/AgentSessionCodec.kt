package com.rennolia.rivet.storage

import com.rennolia.rivet.agent.AgentMessage
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/// JSON codec for the agent session transcript, with a 512 KiB cap on the serialized document.
object AgentSessionCodec {
  /// The byte cap on the serialized session: 512 KiB.
  const val MAX_SERIALIZED_BYTES = 512 * 1024

  /**
   * Unknown keys in a stored blob are skipped; otherwise decoding would fail and the transcript
   * would revert to empty.
   */
  private val json = Json { ignoreUnknownKeys = true }
  private val serializer = ListSerializer(AgentMessage.serializer())

  /// Encode the conversation to JSON, refusing (never truncating) a document past the cap.
  fun encode(messages: List<AgentMessage>): EncodedAgentSession {
    val raw = json.encodeToString(serializer, messages)
    // The cap counts UTF-8 bytes, not chars, so non-ASCII text reaches it sooner.
    val bytes = raw.toByteArray(Charsets.UTF_8).size
    if (bytes > MAX_SERIALIZED_BYTES) throw AgentSessionLimitException(bytes)
    return EncodedAgentSession(raw, bytes)
  }

  /// Whether the encoded [messages] plus [reservedEncodedBytes] of additional persisted state
  /// stay within the 512 KiB cap.
  fun fits(messages: List<AgentMessage>, reservedEncodedBytes: Int = 0): Boolean {
    require(reservedEncodedBytes >= 0)
    val raw = json.encodeToString(serializer, messages)
    // Summed as Long so a reserve near Int.MAX_VALUE cannot wrap negative and pass the check.
    return raw.toByteArray(Charsets.UTF_8).size.toLong() + reservedEncodedBytes <=
      MAX_SERIALIZED_BYTES
  }

  /// Decode the persisted conversation. A null blob means no session (empty transcript);
  /// a blob that fails to parse reverts to empty so a corrupt row can never wedge startup.
  /// A blob above the 512 KiB cap is refused ([AgentSessionLimitException]) rather than parsed.
  fun decode(raw: String?): List<AgentMessage> {
    if (raw == null) return emptyList()
    val bytes = raw.toByteArray(Charsets.UTF_8).size
    // Checked before parsing, so an oversized blob throws instead of reverting to empty.
    if (bytes > MAX_SERIALIZED_BYTES) throw AgentSessionLimitException(bytes)
    return try {
      json.decodeFromString(serializer, raw)
    } catch (e: SerializationException) {
      emptyList()
    }
  }
}
