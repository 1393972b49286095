package com.solmevio.optionswheelhouse.security

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs restore-related operations one at a time under a shared mutex so they cannot interleave.
 */
internal object RestoreOrderBoundary {
    private val mutex = Mutex()
    /**
     * Mutex is not reentrant, so calling guarded from inside operation suspends forever.
     */
    suspend fun <T> guarded(operation: suspend () -> T): T = mutex.withLock { operation() }
}
