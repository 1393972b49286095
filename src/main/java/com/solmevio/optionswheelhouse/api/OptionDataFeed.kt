/*
 * Keeps the chosen option data feed under one key in private shared preferences, and maps any
 * unrecognized value to the indicative feed.
 */
package com.solmevio.optionswheelhouse.api

import android.content.Context

object OptionDataFeed {
    const val INDICATIVE = "indicative"
    const val OPRA = "opra"

    private const val PREFS = "market_data_preferences"
    private const val KEY = "option_feed"

    /**
     * Only an exact OPRA match is kept, so null, empty or unknown values all become INDICATIVE.
     */
    fun normalize(value: String?): String = if (value == OPRA) OPRA else INDICATIVE

    fun get(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return normalize(prefs.getString(KEY, INDICATIVE))
    }

    fun set(context: Context, value: String) {
        // Any other value throws IllegalArgumentException, so the stored value is always one of
        // the two constants.
        require(value == INDICATIVE || value == OPRA)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, value)
            .apply()
    }
}
