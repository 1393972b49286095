/*
 * One option contract; strike and expiration are strings, and open interest is optional.
 */
package com.solmevio.optionswheelhouse.strategies

data class OptionContract(val symbol: String, val strikePrice: String, val expirationDate: String, val type: String, val openInterest: Int? = null)
