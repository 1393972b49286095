/*
 * One leg of a multi-leg order; quantity, side and intent are strings.
 */
package com.solmevio.optionswheelhouse.strategies

data class MultiLegOrderLeg(val symbol: String, val ratioQty: String, val side: String, val positionIntent: String)
