package com.rennolia.rivet.runtime

/** Lower-case hex of a byte array. */
private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }
