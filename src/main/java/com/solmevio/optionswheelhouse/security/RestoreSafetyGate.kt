package com.solmevio.optionswheelhouse.security

import android.content.Context

/** Persists whether a restore is pending, so mutations can be held back until it is cleared. */
internal object RestoreSafetyGate {
    private const val FILE = "portable_restore_safety"
    private const val KEY = "review_pending"

    /**
     * A missing file or key reads as not pending.
     */
    fun isPending(context: Context): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setPending(context: Context, pending: Boolean) {
        // commit() writes synchronously and returns false on failure, which turns a lost write
        // into IllegalStateException.
        check(
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY, pending)
                .commit()
        ) { "Could not save restore safety state." }
    }
}
