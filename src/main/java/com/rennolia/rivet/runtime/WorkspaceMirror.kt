package com.rennolia.rivet.runtime

import java.security.MessageDigest

/** Entry for a missing file, carrying the SHA-256 of empty content. */
private val emptyFile =
  MirrorEntry(
    exists = false,
    size = 0L,
    sha256 = MessageDigest.getInstance("SHA-256").digest().toHex(),
  )

/** Short status code of a workspace mirror sync. */
val MirrorSync.code: String
  get() =
    when (this) {
      // Exhaustive when with no else branch, so adding a MirrorSync value stops compilation here
      // until it is given a code.
      MirrorSync.Ok -> "ok"
      MirrorSync.NoChanges -> "no_changes"
      MirrorSync.Failed -> "failed"
      MirrorSync.Conflict -> "conflict"
    }

/** Drop `excluded` paths from a manifest. */
private fun Map<String, MirrorEntry>.withoutExcluded(excluded: Set<String>): Map<String, MirrorEntry> =
  if (excluded.isEmpty()) this else filterKeys { it !in excluded }

/** Lower-case hex of a byte array. */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
