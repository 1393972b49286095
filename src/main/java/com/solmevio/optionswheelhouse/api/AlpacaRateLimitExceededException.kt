/*
 * Signals a spent Alpaca request budget through ordinary IOException handling.
 */
package com.solmevio.optionswheelhouse.api

import java.io.IOException

class AlpacaRateLimitExceededException(
    message: String,
) : IOException(message)
