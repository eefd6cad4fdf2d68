package com.rennolia.rivet.runtime

/**
 * JNI bridge to src/main/c/command_native.c (library "rivetcommand"): starts shell commands in
 * their own process group and waits for them.
 */
internal object CommandNative {
    init {
        System.loadLibrary("rivetcommand")
    }

    /**
     * Runs `sh -c command` in [cwd] with [environment] ("NAME=value" entries) as the leader of a
     * new process group; returns the pid, then the stdout and stderr read descriptors. A
     * non-positive pid means the start failed.
     */
    @JvmStatic
    external fun start(command: String, cwd: String, environment: Array<String>): IntArray

    /** Sends [signal] to the process group led by [pid]. */
    @JvmStatic
    external fun signalGroup(pid: Int, signal: Int)

    /** Sends [signal] to [pid] alone. */
    @JvmStatic
    external fun signalLeader(pid: Int, signal: Int)

    /** Blocks until [pid] exits; its exit code, or minus the signal that ended it. */
    @JvmStatic
    external fun waitFor(pid: Int): Int

    /** Closes a raw descriptor. */
    @JvmStatic
    external fun closeFd(fd: Int)
}
