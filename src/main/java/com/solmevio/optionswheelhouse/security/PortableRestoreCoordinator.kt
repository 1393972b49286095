package com.solmevio.optionswheelhouse.security

import android.content.Context

/**
 * Marks a restore as pending before running it. If the restore throws, the previous pending
 * state in [RestoreSafetyGate] is put back before the exception is rethrown. The whole restore
 * runs under [RestoreOrderBoundary], so no other guarded operation interleaves with it.
 */
internal object PortableRestoreCoordinator {

    suspend fun restore(
        context: Context,
        backup: PortableBackup,
        bytes: ByteArray,
        passphrase: CharArray
    ): Int {
        return RestoreOrderBoundary.guarded {
            // Read before setting so that a failed restore puts back the earlier value rather than
            // false.
            val previous = RestoreSafetyGate.isPending(context)
            RestoreSafetyGate.setPending(context, true)
            try {
                // On success the pending flag stays set.
                backup.restore(bytes, passphrase)
            } catch (exception: Exception) {
                RestoreSafetyGate.setPending(context, previous)
                throw exception
            }
        }
    }
}
