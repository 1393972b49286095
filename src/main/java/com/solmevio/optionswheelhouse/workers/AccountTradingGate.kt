/*
 * Serializes suspend operations per account: callers with the same accountId run one at a time on
 * a shared Mutex, while different accounts proceed concurrently.
 */
package com.solmevio.optionswheelhouse.workers

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AccountTradingGate {
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withAccount(accountId: String, operation: suspend () -> T): T {
        val mutex = locks.computeIfAbsent(accountId) { Mutex() }
        return mutex.withLock { operation() }
    }
}
