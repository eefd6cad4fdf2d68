/*
 * Pairs two byte arrays, iv and ciphertext, in one value.
 */
package com.rennolia.rivet.storage

data class SecretRecord(val iv: ByteArray, val ciphertext: ByteArray)
