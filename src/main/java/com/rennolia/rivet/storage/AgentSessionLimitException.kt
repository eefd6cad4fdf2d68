package com.rennolia.rivet.storage

/// The persisted agent session exceeded [AgentSessionCodec.MAX_SERIALIZED_BYTES] (512 KiB).
class AgentSessionLimitException(
  val actualBytes: Int,
) : Exception("Agent session is $actualBytes bytes; the limit is ${AgentSessionCodec.MAX_SERIALIZED_BYTES} bytes.")
