package com.rennolia.rivet.provider

/** Wraps a failure thrown by a stream callback. */
private class StreamCallbackFailure(cause: Throwable) : Exception(cause)
