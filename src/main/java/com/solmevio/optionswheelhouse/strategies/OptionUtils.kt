/*
 * Parses compact option symbols into underlying, expiration, call or put, and strike, and counts
 * the days until an expiration date. parseOptionSymbol produces a yyyy-MM-dd string that
 * calculateDte can parse directly.
 */
package com.solmevio.optionswheelhouse.strategies

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object OptionUtils {
    /**
     * The underlying group is greedy but backtracks, so the last six digits are always the date,
     * then C or P, then eight digits of strike.
     */
    private val OPTION_REGEX = Regex("^([A-Z0-9.]+)(\\d{6})([CP])(\\d{8})$")
    
    data class ParsedOption(
        val symbol: String,
        val underlying: String,
        val expiration: String,
        val type: String,
        val strike: Double
    )
    
    fun parseOptionSymbol(symbol: String): ParsedOption? {
        val match = OPTION_REGEX.matchEntire(symbol.uppercase())
        if (match != null) {
            val underlying = match.groupValues[1]
            val yymmdd = match.groupValues[2]
            val optionType = match.groupValues[3]
            // The eight strike digits hold thousandths, so 00150000 becomes 150.0.
            val strike = match.groupValues[4].toDouble() / 1000.0
            
            val year = "20" + yymmdd.substring(0, 2)
            val month = yymmdd.substring(2, 4)
            val day = yymmdd.substring(4, 6)
            val expirationStr = "$year-$month-$day"
            
            val typeStr = if (optionType == "C") "call" else "put"
            
            return ParsedOption(symbol, underlying, expirationStr, typeStr, strike)
        }
        return null
    }
    
    fun calculateDte(expiration: String): Long {
        return try {
            val expDate = LocalDate.parse(expiration)
            val today = LocalDate.now()
            // Negative once the expiration has passed.
            ChronoUnit.DAYS.between(today, expDate)
        } catch (e: Exception) {
            // Unparseable input, such as month 13, returns the largest possible day count.
            Long.MAX_VALUE
        }
    }
}
