/*
 * Holds an encoded string value together with its size in bytes.
 */
package com.rennolia.rivet.storage

data class EncodedAgentSession(val value: String, val byteSize: Int)
