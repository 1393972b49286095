/*
 * Holds a fixed, in-memory catalog of every strategy, scan, capacity and service product, each
 * with its price in cents, billing kind and optional entitlement data. The catalog is built once
 * when the object is first accessed. The list of free product ids is derived from it right away.
 * Callers find entries either by full product id or by the pair of product type and module id.
 * Both lookups walk the list in order and return the first match, or null.
 */
package com.solmevio.optionswheelhouse.licensing

/**
 * Kotlin initializes an object's properties in declaration order, so products must stay above
 * FREE_PRODUCT_IDS. If the order were swapped, the filter would read an unset list while the
 * object is being initialized.
 */
object ProductRegistry {

    /**
     * The type is needed to tell products apart by module, because one module id such as
     * "long-call" appears once as STRATEGY and once as SCAN.
     */
    enum class ProductType { STRATEGY, SCAN, CAPACITY, SERVICE }

    /**
     * FREE_PRODUCT_IDS filters on this value rather than on priceCents. An entry priced 0 but
     * marked ONE_TIME or MONTHLY would therefore not count as free.
     */
    enum class BillingType { FREE, ONE_TIME, MONTHLY }

    /**
     * For most entries the id is the type prefix followed by moduleId, as in "scan:trend-stock"
     * with module "trend-stock". The account-slot and SMS products instead reuse their whole id as
     * moduleId. priceCents is an integer number of cents, so 2900 means 29.00.
     */
    data class Product(
        val id: String,
        val type: ProductType,
        val moduleId: String,
        val name: String,
        val priceCents: Int,
        val billing: BillingType,
        val description: String,
        // Optional capacity-specific entitlements
        val entitlements: Map<String, Any>? = null,
        // Internal products are left out of FREE_PRODUCT_IDS.
        val internal: Boolean = false
    )

    /**
     * All ids in this list are distinct, and so are all type and module pairs, so each lookup has
     * at most one candidate. Strategies and scans carry no entitlements. Capacity entries store
     * untyped values: dailyCredits and accountSlots as Int, allowedIntervals as List<Int>, and
     * unlimitedCredits as Boolean. Readers must cast these themselves and treat a missing key as
     * absent. The allowedIntervals values match the minute counts the descriptions name; for
     * example, "active" lists 15, 30 and 60 and says it unlocks 15-minute schedules. Four entries
     * pass true as the last argument: "unlimited" and the three legacy capacities. All four are
     * FREE at price 0, and the flag is what keeps them out of the free list.
     */
    val products: List<Product> = listOf(
        // ─── Strategies (moduleId = product id minus 'strategy:' prefix) ───
        Product("strategy:wheel", ProductType.STRATEGY, "wheel", "Wheel Strategy", 0, BillingType.FREE, "Install and run the Wheel Strategy module."),
        Product("strategy:long-call", ProductType.STRATEGY, "long-call", "Buy Call, Monitor, Then Sell", 2900, BillingType.ONE_TIME, "Install and run the Long Call module."),
        Product("strategy:long-put", ProductType.STRATEGY, "long-put", "Buy Put, Monitor, Then Sell", 2900, BillingType.ONE_TIME, "Install and run the Long Put module."),
        Product("strategy:fade-4h-30m", ProductType.STRATEGY, "fade-4h-30m", "Fade the 4-Hour / 30-Minute Move", 4900, BillingType.ONE_TIME, "Install and run the completed-candle fade strategy."),
        Product("strategy:follow-the-money", ProductType.STRATEGY, "follow-the-money", "Follow The Money", 4900, BillingType.ONE_TIME, "Install and run the Follow The Money module."),
        Product("strategy:trend-stock", ProductType.STRATEGY, "trend-stock", "Trend Stock", 2900, BillingType.ONE_TIME, "Install and run the Trend Stock module."),
        Product("strategy:zero-dte-guardrail-spread", ProductType.STRATEGY, "zero-dte-guardrail-spread", "0DTE Guardrail Spread", 4900, BillingType.ONE_TIME, "Install and run the 0DTE Guardrail Spread module."),
        Product("strategy:covered-calls", ProductType.STRATEGY, "covered-calls", "Covered Calls", 2900, BillingType.ONE_TIME, "Install and run the Covered Calls module."),
        Product("strategy:cash-secured-puts", ProductType.STRATEGY, "cash-secured-puts", "Cash-Secured Puts", 2900, BillingType.ONE_TIME, "Install and run the Cash-Secured Puts module."),
        Product("strategy:put-credit-spreads", ProductType.STRATEGY, "put-credit-spreads", "Put Credit Spreads", 3900, BillingType.ONE_TIME, "Install and run the Put Credit Spreads module."),
        Product("strategy:iron-condors", ProductType.STRATEGY, "iron-condors", "Iron Condors", 4900, BillingType.ONE_TIME, "Install and run the Iron Condors module."),
        Product("strategy:short-strangles", ProductType.STRATEGY, "short-strangles", "Short Strangles", 4900, BillingType.ONE_TIME, "Install and run the Short Strangles module."),
        Product("strategy:calendar-spreads", ProductType.STRATEGY, "calendar-spreads", "Calendar Spreads", 4900, BillingType.ONE_TIME, "Install and run the Calendar Spreads module."),
        Product("strategy:protective-collar", ProductType.STRATEGY, "protective-collar", "Protective Collar", 3900, BillingType.ONE_TIME, "Install and run the Protective Collar module."),
        Product("strategy:poor-mans-covered-call", ProductType.STRATEGY, "poor-mans-covered-call", "Poor Man's Covered Call", 4900, BillingType.ONE_TIME, "Install and run the Poor Man's Covered Call module."),
        Product("strategy:broken-wing-butterfly", ProductType.STRATEGY, "broken-wing-butterfly", "Broken-Wing Butterfly", 4900, BillingType.ONE_TIME, "Install and run the Broken-Wing Butterfly module."),

        // ─── Scans ───────────────────────────────────────────────────────
        Product("scan:most-active", ProductType.SCAN, "most-active", "Most-Active List Generator", 0, BillingType.FREE, "Install and run the Most-Active List Generator."),
        Product("scan:long-call", ProductType.SCAN, "long-call", "Call Candidate List Generator", 1900, BillingType.ONE_TIME, "Install and run the Call Buy/Sell Candidate List Generator."),
        Product("scan:long-put", ProductType.SCAN, "long-put", "Put Candidate List Generator", 1900, BillingType.ONE_TIME, "Install and run the Put Buy/Sell Candidate List Generator."),
        Product("scan:fade-4h-30m", ProductType.SCAN, "fade-4h-30m", "4-Hour Stretch / 30-Minute Confirmation Watchlist", 1900, BillingType.ONE_TIME, "Find liquid optionable symbols after a completed 4-hour stretch."),
        Product("scan:ema-vwap-call", ProductType.SCAN, "ema-vwap-call", "Bullish EMA 9/21 + VWAP Call List Generator", 1900, BillingType.ONE_TIME, "Find fresh bullish EMA 9/21 crossovers above VWAP with relative-volume, extension, and option-liquidity confirmation."),
        Product("scan:ema-vwap-put", ProductType.SCAN, "ema-vwap-put", "Bearish EMA 9/21 + VWAP Put List Generator", 1900, BillingType.ONE_TIME, "Find fresh bearish EMA 9/21 crossovers below VWAP with relative-volume, extension, and option-liquidity confirmation."),
        Product("scan:follow-the-money", ProductType.SCAN, "follow-the-money", "Follow The Money Candidate List Generator", 1900, BillingType.ONE_TIME, "Find liquid option candidates with same-side open-interest confirmation."),
        Product("scan:trend-stock", ProductType.SCAN, "trend-stock", "Rising Symbol List Generator", 1900, BillingType.ONE_TIME, "Install and run the Rising Symbol Candidate List Generator."),
        Product("scan:zero-dte-guardrail-spread", ProductType.SCAN, "zero-dte-guardrail-spread", "0DTE Guardrail List Generator", 1900, BillingType.ONE_TIME, "Install and run the 0DTE Guardrail Candidate List Generator."),
        Product("scan:short-strangles", ProductType.SCAN, "short-strangles", "Short-Strangle List Generator", 1900, BillingType.ONE_TIME, "Install and run the Short-Strangle List Generator."),
        Product("scan:iron-condors", ProductType.SCAN, "iron-condors", "Iron-Condor List Generator", 1900, BillingType.ONE_TIME, "Install and run the Iron-Condor List Generator."),
        Product("scan:put-credit-spreads", ProductType.SCAN, "put-credit-spreads", "Put-Spread List Generator", 1900, BillingType.ONE_TIME, "Install and run the Put-Spread List Generator."),
        Product("scan:covered-calls", ProductType.SCAN, "covered-calls", "Covered-Call List Generator", 1900, BillingType.ONE_TIME, "Install and run the Covered-Call List Generator."),
        Product("scan:cash-secured-puts", ProductType.SCAN, "cash-secured-puts", "Cash-Secured-Put List Generator", 1900, BillingType.ONE_TIME, "Install and run the Cash-Secured-Put List Generator."),
        Product("scan:calendar-spreads", ProductType.SCAN, "calendar-spreads", "Calendar-Spread List Generator", 1900, BillingType.ONE_TIME, "Install and run the Calendar-Spread List Generator."),
        Product("scan:protective-collar", ProductType.SCAN, "protective-collar", "Protective-Collar List Generator", 1900, BillingType.ONE_TIME, "Install and run the Protective-Collar List Generator."),
        Product("scan:poor-mans-covered-call", ProductType.SCAN, "poor-mans-covered-call", "Poor Man's Covered Call List Generator", 1900, BillingType.ONE_TIME, "Install and run the Poor Man's Covered Call List Generator."),
        Product("scan:broken-wing-butterfly", ProductType.SCAN, "broken-wing-butterfly", "Broken-Wing Butterfly List Generator", 1900, BillingType.ONE_TIME, "Install and run the Broken-Wing Butterfly List Generator."),

        // ─── Capacity ────────────────────────────────────────────────────
        Product("capacity:starter", ProductType.CAPACITY, "starter", "Starter Capacity", 900, BillingType.MONTHLY, "Provides 100 weighted credits per day for lighter schedules.",
            mapOf("dailyCredits" to 100, "allowedIntervals" to listOf(30, 60))),
        Product("capacity:active", ProductType.CAPACITY, "active", "Active Capacity", 2900, BillingType.MONTHLY, "Provides 300 weighted credits per day and unlocks 15-minute schedules.",
            mapOf("dailyCredits" to 300, "allowedIntervals" to listOf(15, 30, 60))),
        Product("capacity:frequent", ProductType.CAPACITY, "frequent", "Frequent Capacity", 6900, BillingType.MONTHLY, "Provides 1,000 weighted credits per day and unlocks 5-minute schedules.",
            mapOf("dailyCredits" to 1000, "allowedIntervals" to listOf(5, 15, 30, 60))),
        Product("capacity:power", ProductType.CAPACITY, "power", "Power Capacity", 9900, BillingType.MONTHLY, "Provides 2,500 weighted credits per day for multiple high-frequency schedules.",
            mapOf("dailyCredits" to 2500, "allowedIntervals" to listOf(5, 15, 30, 60))),
        Product("capacity:unlimited", ProductType.CAPACITY, "unlimited", "Unlimited Runs", 0, BillingType.FREE,
            "Internal owner entitlement with unlimited weighted credits.",
            mapOf("unlimitedCredits" to true, "allowedIntervals" to listOf(5, 15, 30, 60)), true),

        // Legacy entitlements retained for existing licenses.
        Product("capacity:15-minute", ProductType.CAPACITY, "15-minute", "Legacy 15-minute Capacity", 0, BillingType.FREE, "Legacy entitlement retained for existing licenses.",
            mapOf("dailyCredits" to 26, "allowedIntervals" to listOf(15, 30, 60)), true),
        Product("capacity:5-minute", ProductType.CAPACITY, "5-minute", "Legacy 5-minute Capacity", 0, BillingType.FREE, "Legacy entitlement retained for existing licenses.",
            mapOf("dailyCredits" to 78, "allowedIntervals" to listOf(5, 15, 30, 60)), true),
        Product("capacity:multi-schedule", ProductType.CAPACITY, "multi-schedule", "Legacy Multiple-schedule Capacity", 0, BillingType.FREE, "Legacy entitlement retained for existing licenses.",
            mapOf("dailyCredits" to 156, "allowedIntervals" to listOf(5, 15, 30, 60)), true),
        Product("accounts:+1", ProductType.CAPACITY, "accounts:+1", "Additional Account Slot", 500, BillingType.MONTHLY, "Adds one broker-account connection.",
            mapOf("accountSlots" to 1)),

        // ─── Services ────────────────────────────────────────────────────
        Product("monitoring:sms", ProductType.SERVICE, "monitoring:sms", "SMS Schedule Monitoring", 900, BillingType.MONTHLY, "SMS alerts when scheduled automation is offline.")
    )

    /**
     * The filter runs once, at initialization, and keeps list order. In the shown catalog six
     * entries are FREE. The four flagged internal are dropped, so the result is exactly
     * "strategy:wheel" followed by "scan:most-active". Adding a FREE entry without the internal
     * flag makes it appear here automatically.
     */
    val FREE_PRODUCT_IDS: List<String> = products
        .filter { it.billing == BillingType.FREE && !it.internal }
        .map { it.id }

    /**
     * The id must match exactly and case-sensitively; no prefix is added or removed. For example,
     * "wheel" returns null, while "strategy:wheel" returns the free Wheel Strategy entry. The
     * lookup is a linear scan over the whole list on every call.
     */
    fun getById(id: String): Product? = products.find { it.id == id }

    /**
     * The type decides between entries that share a module id. For example, (SCAN, "long-call")
     * returns "scan:long-call" at 1900 cents, while (STRATEGY, "long-call") returns
     * "strategy:long-call" at 2900 cents. For the account-slot product the caller must pass
     * "accounts:+1" as the module id, since it is not stripped of a prefix.
     */
    fun getByModule(type: ProductType, moduleId: String): Product? =
        products.find { it.type == type && it.moduleId == moduleId }
}
