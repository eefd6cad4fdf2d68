/*
 * Exception that carries a code string, which it also passes on as its message.
 */
package com.rennolia.rivet.runtime

internal class CheckpointFailure(val code: String) : Exception(code)
