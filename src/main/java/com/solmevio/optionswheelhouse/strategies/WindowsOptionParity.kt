/*
 * Supplies per-strategy default parameter sets as string maps, merges caller overrides onto them,
 * validates the merged result and checks quoted bid/ask spreads at entry. parameters is the single
 * merge path: validate and parameterDefinitions both call it, so a default added there reaches
 * form definitions and validation alike. Every value stays a string until numeric parses it during
 * validation, and all the shared tables are read-only after initialization. Key order is kept with
 * linked maps, so the order a strategy's keys are written in is the order its definitions are
 * listed in. spreadPercent and the entrySpreadAllowed overloads apply the bid/ask bounds that
 * these parameter sets carry.
 */
package com.solmevio.optionswheelhouse.strategies

object WindowsOptionParity {
    /**
     * Wraps linkedMapOf so each table below keeps its written key order rather than depending on
     * the map type.
     */
    private fun toLinkedMap(vararg pairs: Pair<String, String>): LinkedHashMap<String, String> {
        return linkedMapOf(*pairs)
    }

    /**
     * Keyed by strategy id; each value is passed through withMinimumEntrySpread after
     * construction, so every set that has max_bid_ask_percent also gets min_bid_ask_percent "0"
     * placed just before it, while trend-stock, which has no max_bid_ask_percent, gets no minimum
     * either.
     */
    private val defaults = mapOf(
        "wheel" to toLinkedMap(
            "short_cycle" to "false",
            "min_dte" to "14", "max_dte" to "28", "target_dte" to "21",
            "min_open_interest" to "100", "max_bid_ask_percent" to "20",
            "profit_target" to "50", "stop_loss" to "200",
            "exit_dte" to "7", "trailing_stop_percent" to "0", "limit_offset_percent" to "2"
        ),
        "long-call" to longOption(),
        "long-put" to longOption(),
        "fade-4h-30m" to toLinkedMap(
            "min_dte" to "21", "max_dte" to "60", "target_dte" to "35", "target_delta" to ".6",
            "stretch_lookback_bars" to "20", "minimum_stretch_z_score" to "2",
            "confirmation_lookback_bars" to "6", "minimum_reclaim_percent" to "15",
            "max_signal_age_minutes" to "45", "min_open_interest" to "100",
            "max_bid_ask_percent" to "15", "max_debit" to "10", "max_contracts" to "1",
            "max_capital_percent" to "3", "profit_target" to "35", "stop_loss" to "25",
            "trailing_stop_percent" to "15", "exit_dte" to "7", "limit_offset_percent" to "2"
        ),
        "iron-condors" to toLinkedMap(
            "min_dte" to "30", "max_dte" to "50", "target_dte" to "45",
            "short_put_delta" to ".16", "short_call_delta" to ".16", "wing_width_percent" to "5",
            "min_open_interest" to "100", "max_bid_ask_percent" to "20", "min_credit" to ".4",
            "min_credit_to_width_percent" to "20", "max_contracts" to "1",
            "max_capital_percent" to "5", "stop_loss" to "150", "trailing_stop_percent" to "0", "profit_target" to "50",
            "exit_dte" to "21", "iv_rank_minimum" to "25",
        ),
        "put-credit-spreads" to toLinkedMap(
            "min_dte" to "25", "max_dte" to "50", "target_dte" to "35", "short_put_delta" to ".2",
            "wing_width_percent" to "5", "min_open_interest" to "100", "max_bid_ask_percent" to "20",
            "min_credit" to ".25", "min_credit_to_width_percent" to "20", "max_contracts" to "1",
            "max_capital_percent" to "5", "stop_loss" to "150", "trailing_stop_percent" to "0", "profit_target" to "50",
            "exit_dte" to "14", "iv_rank_minimum" to "20"
        ),
        "short-strangles" to toLinkedMap(
            "min_dte" to "30", "max_dte" to "50", "target_dte" to "45",
            "short_put_delta" to ".16", "short_call_delta" to ".16", "min_open_interest" to "100",
            "max_bid_ask_percent" to "20", "min_credit" to ".5", "max_contracts" to "1",
            "max_capital_percent" to "10", "stop_loss" to "200", "trailing_stop_percent" to "0", "profit_target" to "50",
            "exit_dte" to "21", "iv_rank_minimum" to "30"
        ),
        "zero-dte-guardrail-spread" to toLinkedMap(
            "min_dte" to "0", "max_dte" to "0", "target_dte" to "0",
            "short_put_delta" to ".16", "short_call_delta" to ".16",
            "wing_width_dollars" to "5", "min_open_interest" to "500",
            "max_bid_ask_percent" to "12", "min_credit" to ".2",
            "min_credit_to_width_percent" to "15",
            "entry_minutes_after_open" to "45",
            "last_entry_minutes_before_close" to "120",
            "max_contracts" to "1", "max_capital_percent" to "1",
            "max_daily_loss_percent" to ".5",
            "stop_loss" to "100", "trailing_stop_percent" to "0",
            "profit_target" to "50", "exit_minutes_before_close" to "45",
            "exit_dte" to "0"
        ),
        "calendar-spreads" to toLinkedMap(
            "near_min_dte" to "14", "near_max_dte" to "30", "far_min_dte" to "45", "far_max_dte" to "75",
            "target_delta" to ".5", "option_type" to "call", "min_open_interest" to "100",
            "max_bid_ask_percent" to "20", "max_debit" to "5", "max_contracts" to "1",
            "max_capital_percent" to "3", "stop_loss" to "40", "trailing_stop_percent" to "0", "profit_target" to "30",
            "exit_dte" to "3", "iv_term_structure_minimum" to "0"
        ),
        "covered-calls" to toLinkedMap(
            "min_dte" to "14", "max_dte" to "35", "target_dte" to "28", "short_call_delta" to ".25",
            "minimum_strike_above_cost_percent" to "5", "min_open_interest" to "100",
            "max_bid_ask_percent" to "20", "min_credit" to ".2", "max_contracts" to "1",
            "stop_loss" to "200", "trailing_stop_percent" to "0", "profit_target" to "50", "exit_dte" to "7"
        ),
        "cash-secured-puts" to toLinkedMap(
            "min_dte" to "14", "max_dte" to "35", "target_dte" to "28", "short_put_delta" to ".25",
            "minimum_discount_percent" to "5", "min_open_interest" to "100",
            "max_bid_ask_percent" to "20", "min_credit" to ".2", "max_contracts" to "1",
            "max_capital_percent" to "20", "stop_loss" to "200", "trailing_stop_percent" to "0", "profit_target" to "50",
            "exit_dte" to "7"
        ),
        "protective-collar" to toLinkedMap(
            "min_dte" to "30", "max_dte" to "90", "target_dte" to "60", "put_delta" to ".25",
            "call_delta" to ".2", "minimum_put_discount_percent" to "5",
            "minimum_call_upside_percent" to "8", "max_net_debit" to "2",
            "min_open_interest" to "100", "max_bid_ask_percent" to "20", "max_contracts" to "1",
            "max_capital_percent" to "5", "stop_loss" to "50", "trailing_stop_percent" to "0", "profit_target" to "50",
            "exit_dte" to "7"
        ),
        "poor-mans-covered-call" to toLinkedMap(
            "short_min_dte" to "21", "short_max_dte" to "45", "short_target_dte" to "30",
            "long_min_dte" to "180", "long_max_dte" to "365", "long_target_dte" to "270",
            "long_call_delta" to ".85", "short_call_delta" to ".25",
            "minimum_long_intrinsic_percent" to "70", "minimum_strike_width" to "1",
            "max_net_debit" to "50", "min_open_interest" to "100",
            "max_bid_ask_percent" to "20", "max_contracts" to "1",
            "max_capital_percent" to "5", "stop_loss" to "35", "trailing_stop_percent" to "0",
            "profit_target" to "30", "exit_dte" to "7"
        ),
        "broken-wing-butterfly" to toLinkedMap(
            "min_dte" to "14", "max_dte" to "45", "target_dte" to "30", "option_type" to "put",
            "body_delta" to ".3", "narrow_wing_percent" to "3", "wide_wing_percent" to "6",
            "max_net_debit" to "1", "min_credit" to "0", "min_open_interest" to "100",
            "max_bid_ask_percent" to "20", "max_contracts" to "1", "max_capital_percent" to "3",
            "stop_loss" to "50", "trailing_stop_percent" to "0", "profit_target" to "40", "exit_dte" to "5"
        ),
        "follow-the-money" to toLinkedMap(
            "opening_range_minutes" to "5", "breakout_buffer_percent" to ".05",
            "minimum_breakout_volume_ratio" to "1.2", "minimum_flow_ratio" to "1.1",
            "require_flow_confirmation" to "1", "alternate_target_price" to "0",
            "min_dte" to "0", "max_dte" to "14", "target_dte" to "7",
            "target_delta" to ".6", "min_open_interest" to "100", "max_bid_ask_percent" to "12",
            "max_debit" to "10", "max_contracts" to "1", "max_capital_percent" to "2",
            "profit_target" to "40", "stop_loss" to "30", "trailing_stop_percent" to "18",
            "trailing_activation_profit_percent" to "15", "reversal_buffer_percent" to ".05",
            "minimum_exit_delta" to ".35", "maximum_iv_drop_percent" to "30",
            "exit_minutes_before_close" to "10", "limit_offset_percent" to "2"
        ),
        "xsp-follow-the-money" to toLinkedMap(
            "opening_range_minutes" to "5", "breakout_buffer_percent" to ".05",
            "minimum_breakout_volume_ratio" to "1.2", "minimum_flow_ratio" to "1.1",
            "require_flow_confirmation" to "1", "alternate_target_price" to "0",
            "min_dte" to "0", "max_dte" to "14", "target_dte" to "7",
            "target_delta" to ".6", "min_open_interest" to "100", "max_bid_ask_percent" to "12",
            "max_debit" to "10", "max_contracts" to "1", "max_capital_percent" to "2",
            "profit_target" to "40", "stop_loss" to "30", "trailing_stop_percent" to "18",
            "trailing_activation_profit_percent" to "15", "reversal_buffer_percent" to ".05",
            "minimum_exit_delta" to ".35", "maximum_iv_drop_percent" to "30",
            "exit_minutes_before_close" to "10", "limit_offset_percent" to "2"
        ),
        "trend-stock" to toLinkedMap(
            "fast_ema_days" to "10", "slow_ema_days" to "30", "momentum_lookback_days" to "20",
            "minimum_momentum_percent" to "3", "maximum_one_day_gain_percent" to "6",
            "maximum_pullback_percent" to "3", "minimum_dollar_volume" to "20000000",
            "max_shares" to "10", "max_capital_percent" to "5", "profit_target" to "10",
            "stop_loss" to "5", "trailing_stop_percent" to "4", "max_holding_days" to "30",
            "limit_offset_percent" to "1"
        )
    ).mapValues { (_, value) -> withMinimumEntrySpread(value) }

    /**
     * Copies the map entry by entry, inserting min_bid_ask_percent immediately ahead of
     * max_bid_ask_percent, so the two spread bounds are listed next to each other in
     * parameterDefinitions.
     */
    private fun withMinimumEntrySpread(values: Map<String, String>): Map<String, String> {
        val result = linkedMapOf<String, String>()
        values.forEach { (key, value) ->
            if (key == "max_bid_ask_percent") result["min_bid_ask_percent"] = "0"
            result[key] = value
        }
        return result
    }

    /**
     * Shared by long-call and long-put, each call building its own map.
     */
    private fun longOption(): LinkedHashMap<String, String> = toLinkedMap(
        "min_dte" to "21", "max_dte" to "60", "target_dte" to "35", "target_delta" to ".6",
        "min_open_interest" to "100", "max_bid_ask_percent" to "15", "max_debit" to "10",
        "max_contracts" to "1", "max_capital_percent" to "3", "profit_target" to "40", "stop_loss" to "30",
        "trailing_stop_percent" to "15", "exit_dte" to "7", "limit_offset_percent" to "2"
    )

    /**
     * Precedence from lowest to highest is base defaults, profit-mode defaults, short-cycle
     * preset, then caller overrides; with map plus, a later value replaces an earlier one but the
     * key keeps its first position. An unknown strategy id yields only the overrides, since base
     * is empty and no profit-mode keys are added.
     */
    fun parameters(strategyId: String, overrides: Map<String, String>): Map<String, String> {
        val normalized = overrides.toMutableMap()
        // Alias keys are copied onto the canonical names and also stay in the result; when both
        // spellings are supplied the alias wins, e.g. {dte_min=10, min_dte=12} gives min_dte=10.
        listOf("dte_min" to "min_dte", "dte_max" to "max_dte", "dte_target" to "target_dte").forEach { (from, to) ->
            overrides[from]?.let { normalized[to] = it }
        }
        // Only the override's short_cycle is read, and String?.toBoolean is true just for "true"
        // in any case, so a missing value, "1" or "yes" leave the preset off.
        val shortCycle = if (strategyId == "wheel" && normalized["short_cycle"].toBoolean()) {
            // Because overrides merge after this preset, a caller can still replace any of these
            // values, e.g. min_dte=10 with short_cycle=true keeps 10 rather than 7.
            toLinkedMap(
                "min_dte" to "7", "max_dte" to "14", "target_dte" to "12",
                "min_open_interest" to "500", "max_bid_ask_percent" to "12",
                "profit_target" to "50", "exit_dte" to "3"
            )
        } else emptyMap()
        // This id has no entry of its own; it reuses the follow-the-money set and appends four
        // confirmation keys after it.
        val base = if (strategyId == "confirmed-opening-range-momentum") {
            defaults.getValue("follow-the-money") + toLinkedMap(
                "minimum_relative_volume" to "1.1",
                "max_vwap_extension_percent" to "2.5",
                "max_opening_range_extension_ranges" to "1.5",
                "signal_confirmation_bars" to "3"
            )
        } else defaults[strategyId] ?: emptyMap()
        // Profit-mode keys are added only to sets that already have a percentage profit_target.
        val withProfitModes = if (base.containsKey("profit_target")) {
            toLinkedMap(
                "profit_target_dollars" to "0",
                "profit_target_mode" to "percent",
                "emergency_profit_arm_percent" to "25",
                "emergency_profit_giveback_points" to "10"
            )
        } else emptyMap()
        return base + withProfitModes + shortCycle + normalized
    }

    /**
     * Computed from parameters with no overrides, so each definition's default value is the merged
     * base and profit-mode value, and the definitions follow that map's key order.
     */
    fun parameterDefinitions(strategyId: String): List<ParameterDefinition> =
        parameters(strategyId, emptyMap()).map { (key, value) -> ParameterDefinition(key, label(key), type(key), value, help(strategyId, key)) }

    /**
     * Branch order matters: dte keys are matched before the percent rules, so exit_dte is DTE;
     * profit_target is PERCENTAGE, profit_target_dollars and wing_width_dollars fall to NUMBER,
     * and momentum_lookback_days is NUMBER while minimum_momentum_percent is PERCENTAGE.
     */
    private fun type(id: String): ParameterType = when {
        id == "short_cycle" -> ParameterType.BOOLEAN
        // Listed ahead of the contains rules so profit_target_mode is not caught by the profit
        // clause.
        id in setOf("option_type", "profit_target_mode") -> ParameterType.STRING
        id.contains("dte") -> ParameterType.DTE
        id.contains("percent") || id == "emergency_profit_giveback_points" ||
            (id.contains("profit") && !id.endsWith("dollars")) || id.contains("loss") ||
            id.contains("discount") || id.contains("upside") ||
            id.contains("pullback") || (id.contains("momentum") && !id.endsWith("days")) -> ParameterType.PERCENTAGE
        else -> ParameterType.NUMBER
    }

    /**
     * Splits on underscores and capitalizes each part, upper-casing the known abbreviations, e.g.
     * iv_rank_minimum becomes "IV Rank Minimum" and target_dte becomes "Target DTE".
     */
    private fun label(id: String): String = id.split('_').joinToString(" ") { part ->
        when (part) {
            "dte" -> "DTE"; "iv" -> "IV"; "ema" -> "EMA"
            else -> part.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * The first matching branch wins, so wheel-only texts take precedence; keys without a branch
     * get null.
     */
    private fun help(strategyId: String, id: String): String? = when {
        strategyId == "wheel" && id == "short_cycle" ->
            "Applies 7–14 DTE, a 12-DTE target, stricter liquidity, and a 3-DTE review. Shorter cycles increase gamma and management frequency and do not guarantee capital efficiency."
        strategyId == "wheel" && id == "min_dte" ->
            "Wheel entries require at least 4 DTE; 0–3 DTE is outside the standard Wheel presets."
        strategyId == "wheel" && id == "exit_dte" -> "Closing or rolling review window. Short cycle defaults to 3 DTE."
        id == "min_bid_ask_percent" ->
            "Smallest allowed entry bid/ask spread as a percentage of midpoint. Zero disables this research lower bound; increasing it excludes tighter quotes."
        // The target_delta text is limited to these four ids; for other strategies the key reaches
        // else and gets null.
        id == "target_delta" && strategyId in setOf(
            "long-call",
            "long-put",
            "follow-the-money",
            "xsp-follow-the-money"
        ) ->
            "Preferred absolute delta. Enter 0 for Any Delta: eligible calls minimize strike plus entry debit; eligible puts maximize strike minus entry debit at a common deep-in-the-money target. Liquidity, DTE, debit, and risk rules still apply."
        id == "trailing_stop_percent" -> "Zero disables the trailing stop."
        id == "trailing_activation_profit_percent" -> "The option-value trail arms only after monitored profit reaches this percentage."
        id == "profit_target_dollars" -> "Total unrealized dollar profit across the position. Zero disables the dollar target."
        id == "profit_target_mode" -> "Percent uses the percentage target, Dollars uses the dollar target, and First reached exits at whichever is hit first."
        id == "emergency_profit_arm_percent" ->
            "Peak monitored profit percentage required before an adverse fast-SMA crossing can trigger an emergency exit."
        id == "emergency_profit_giveback_points" ->
            "Minimum percentage-point drop from the peak monitored profit, after an adverse fast-SMA crossing is confirmed."
        else -> null
    }

    /**
     * Merges the supplied values exactly as parameters does, then applies checks in order and
     * throws IllegalArgumentException at the first failure, returning the merged map only when
     * every check passes.
     */
    fun validate(strategyId: String, supplied: Map<String, String>): Map<String, String> {
        val result = parameters(strategyId, supplied)
        if (result.containsKey("min_dte") && result.containsKey("max_dte") && numeric(result, "min_dte") > numeric(result, "max_dte")) throw IllegalArgumentException("Minimum DTE cannot exceed maximum DTE.")
        // Guarded only on target_dte, so a set with a target must also carry min_dte and max_dte
        // or numeric throws its not-a-number message.
        if (result.containsKey("target_dte") && (numeric(result, "target_dte") < numeric(result, "min_dte") || numeric(result, "target_dte") > numeric(result, "max_dte"))) throw IllegalArgumentException("Target DTE must be inside the minimum and maximum DTE range.")
        // min_dte is read without a guard, so it must be present and numeric for wheel.
        if (strategyId == "wheel" && numeric(result, "min_dte") < 4.0) throw IllegalArgumentException("Wheel entries require at least 4 DTE; 0–3 DTE is outside the standard Wheel presets.")
        // The remainder test rejects fractions, e.g. 100.5 % 1.0 is 0.5 and fails while 100.0
        // passes.
        if (result.containsKey("min_open_interest") && (numeric(result, "min_open_interest") < 0.0 || numeric(result, "min_open_interest") % 1.0 != 0.0)) throw IllegalArgumentException("Minimum open interest must be a non-negative whole number.")
        // The maximum is allowed in (0, 100], while the minimum below may be 0, which is its
        // default.
        if (result.containsKey("max_bid_ask_percent") && (numeric(result, "max_bid_ask_percent") <= 0.0 || numeric(result, "max_bid_ask_percent") > 100.0)) throw IllegalArgumentException("Maximum bid/ask percent must be greater than 0 and at most 100.")
        if (result.containsKey("min_bid_ask_percent") && (numeric(result, "min_bid_ask_percent") < 0.0 || numeric(result, "min_bid_ask_percent") > 100.0)) throw IllegalArgumentException("Minimum bid/ask percent must be between 0 and 100.")
        if (result.containsKey("min_bid_ask_percent") && result.containsKey("max_bid_ask_percent") && numeric(result, "min_bid_ask_percent") > numeric(result, "max_bid_ask_percent")) throw IllegalArgumentException("Minimum bid/ask percent cannot exceed maximum bid/ask percent.")
        // Strict comparison, so near_max_dte 30 with far_min_dte 45 passes but 45 with 45 fails.
        if (result.containsKey("near_max_dte") && result.containsKey("far_min_dte") && numeric(result, "near_max_dte") >= numeric(result, "far_min_dte")) throw IllegalArgumentException("Calendar far expiration must be later than the near expiration.")
        listOf("profit_target", "stop_loss").filter(result::containsKey).forEach {
            if (numeric(result, it) <= 0.0) throw IllegalArgumentException("${label(it)} must be positive.")
        }
        // No presence check here, so a merged set lacking profit_target_dollars, such as one for
        // an unknown id with no overrides, fails with the not-a-number message.
        if (numeric(result, "profit_target_dollars") < 0.0) throw IllegalArgumentException("Profit Target Dollars cannot be negative.")
        // Only the arm key is checked for presence; the giveback key is read too, since both come
        // from the same profit-mode defaults.
        if (result.containsKey("emergency_profit_arm_percent") &&
            (numeric(result, "emergency_profit_arm_percent") <= 0.0 ||
                numeric(result, "emergency_profit_giveback_points") <= 0.0)
        ) throw IllegalArgumentException("Emergency profit thresholds must be positive.")
        // Compared after lower-casing, so "Percent" and "FIRST" pass; a missing mode gives null
        // and falls to the error branch.
        when (result["profit_target_mode"]?.lowercase()) {
            "percent", "dollars", "first", "first_hit", "first-reached" -> Unit
            else -> throw IllegalArgumentException("Profit Target Mode must be Percent, Dollars, or First reached.")
        }
        // Both are allowed in [0, 100); 0 is the default that turns the trailing stop off.
        listOf("trailing_stop_percent", "limit_offset_percent").filter(result::containsKey).forEach {
            if (numeric(result, it) < 0.0 || numeric(result, it) >= 100.0) throw IllegalArgumentException("${label(it)} must be between 0 and less than 100.")
        }
        if (result.containsKey("trailing_activation_profit_percent") && numeric(result, "trailing_activation_profit_percent") < 0.0) throw IllegalArgumentException("Trailing activation profit percent cannot be negative.")
        return result
    }

    /**
     * Fails both for a missing key and for text that does not parse, e.g. stop_loss "abc" gives
     * "Stop Loss must be a number."
     */
    private fun numeric(result: Map<String, String>, key: String): Double = result[key]?.toDoubleOrNull() ?: throw IllegalArgumentException("${label(key)} must be a number.")

    /** Bid/ask spread as a percentage of the midpoint; infinite when the midpoint is not positive. */
    fun spreadPercent(bid: Double, ask: Double): Double {
        val mid = (bid + ask) / 2.0
        // Example: bid 1.00 and ask 1.10 give mid 1.05 and spread 0.10 / 1.05 * 100, about 9.52.
        return if (mid > 0.0) (ask - bid) / mid * 100.0 else Double.POSITIVE_INFINITY
    }

    /**
     * Accepts only a positive bid, an ask not below the bid, and a spread within [minimum,
     * maximum] inclusive, e.g. bid 0.50 and ask 0.70 give about 33.3 and fail a maximum of 20.
     */
    fun entrySpreadAllowed(bid: Double, ask: Double, minimum: Double, maximum: Double): Boolean {
        val spread = spreadPercent(bid, ask)
        // With bid above zero and ask at least bid the midpoint is positive, so the isFinite test
        // does not reject any quote that passed the first two tests.
        return bid > 0.0 && ask >= bid && spread.isFinite() && spread >= minimum && spread <= maximum
    }

    /** Parameter-aware entrypoint that includes the optional research minimum. */
    fun entrySpreadAllowed(bid: Double, ask: Double, parameters: Map<String, String>): Boolean {
        // A missing or unparseable bound falls back to 0 and 100, so a parameter map with neither
        // key accepts any spread from 0 to 100 percent.
        val minimum = parameters["min_bid_ask_percent"]?.toDoubleOrNull() ?: 0.0
        val maximum = parameters["max_bid_ask_percent"]?.toDoubleOrNull() ?: 100.0
        return entrySpreadAllowed(bid, ask, minimum, maximum)
    }
}
