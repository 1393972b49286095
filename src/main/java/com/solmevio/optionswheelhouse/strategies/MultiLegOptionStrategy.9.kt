package com.solmevio.optionswheelhouse.strategies

class MultiLegOptionStrategy(
    private val structure: Structure,
    private val name: String,
    private val defaults: Map<String, String> = emptyMap(),
) : Strategy {
    /**
     * The id is the structure's id plus a fixed suffix, so IRON_CONDOR gives
     * "iron-condors-spy-iwm". Two instances with the same structure share an id whatever their
     * name.
     */
    override val id: String = "${structure.id}-spy-iwm"

    /**
     * Each id feeds the strategy id, so renaming one changes that strategy's id.
     */
    enum class Structure(val id: String, val label: String) {
        IRON_CONDOR("iron-condors", "Iron Condor"),
        PUT_CREDIT_SPREAD("put-credit-spreads", "Put Credit Spread"),
        SHORT_STRANGLE("short-strangles", "Short Strangle"),
        ZERO_DTE_GUARDRAIL_SPREAD("zero-dte-guardrail-spread", "0DTE Guardrail Spread"),
        CALENDAR_SPREAD("calendar-spreads", "Calendar Spread"),
        PROTECTIVE_COLLAR("protective-collar", "Protective Collar"),
        POOR_MANS_COVERED_CALL("poor-mans-covered-call", "Poor Man's Covered Call"),
        BROKEN_WING_BUTTERFLY("broken-wing-butterfly", "Broken-Wing Butterfly"),
        COVERED_CALL("covered-calls", "Covered Call"),
        CASH_SECURED_PUT("cash-secured-puts", "Cash-Secured Put"),
        FOLLOW_THE_MONEY("follow-the-money", "Follow The Money"),
        XSP_FOLLOW_THE_MONEY("xsp-follow-the-money", "XSP Follow The Money — SPY Proxy");
    }

    /** A priced multi-leg structure. */
    private data class Candidate(
        val legs: List<Leg>,
        val price: Double,
        val effect: String,
        val riskPerContract: Double,
        val iv: Double = 0.0,
        val shareLimit: Int = Int.MAX_VALUE,
    )

    private data class FollowSignal(
        val direction: String,
        val target: Double?,
        val optionInterestTarget: Double,
        val openingHigh: Double,
        val openingLow: Double,
        val referenceSpot: Double,
        val referenceSymbol: String,
    ) {
        /** Describes the signal; the breakout threshold sits a buffer percent beyond the opening range. */
        fun details(params: Map<String, String>): Map<String, String> {
            // A missing or unparsable buffer falls back to 0.05 percent. With an opening high of
            // 500, the call threshold is 500 × 1.0005 = 500.25.
            val buffer = params["breakout_buffer_percent"]?.toDoubleOrNull() ?: 0.05
            val threshold = if (direction == "call") {
                openingHigh * (1.0 + buffer / 100.0)
            } else {
                openingLow * (1.0 - buffer / 100.0)
            }
            return mapOf(
                "direction" to direction,
                "referenceSymbol" to referenceSymbol,
                "referenceSpot" to referenceSpot.toString(),
                "openingLow" to openingLow.toString(),
                "openingHigh" to openingHigh.toString(),
                "breakoutBufferPercent" to buffer.toString(),
                "breakoutThreshold" to threshold.toString(),
                "optionInterestTarget" to optionInterestTarget.toString(),
            )
        }
    }

    private data class Leg(val symbol: String, val ratioQty: String, val side: String) {
        /**
         * The action is always an opening one: side "buy" becomes "buy_to_open".
         */
        fun toStrategyLeg(): StrategyLeg = StrategyLeg(symbol, ratioQty, side, "${side}_to_open")
    }

    private data class OptionRow(
        val symbol: String,
        val type: String,
        val strike: Double,
        val expiration: String,
        val dte: Int,
        val bid: Double,
        val ask: Double,
        val delta: Double,
        val iv: Double = 0.0,
        val oi: Int,
    )

}
