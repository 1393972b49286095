// Stand-in for the market behind Alpaca's market data (used by BrokerStandIn): prices computed, not
// recorded. From the operator's market file (per symbol: start price, drift, volatility, volume,
// implied volatility, optionable) it gives deterministic price paths (seeded by the symbol, a
// function of time), bars, quotes, session volume, option chains and Black-Scholes option prices.
package com.solmevio.optionswheelhouse.stubs

import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** One symbol of the market file; volume is shares per day, drift and volatilities are annual. */
class SymbolSpec(
    val symbol: String,
    val price: Double,
    val drift: Double,
    val volatility: Double,
    val volume: Long,
    val impliedVolatility: Double,
    val optionable: Boolean,
    val exchange: String,
    /** "daily" lists an expiration every weekday for two weeks; otherwise weekly Fridays. */
    val expirations: String,
) {
    val seed: Long = symbol.fold(1469598103934665603L) { h, c -> (h xor c.code.toLong()) * 1099511628211L }
    val liquid: Boolean get() = volume >= 20_000_000
}

/**
 * Only bid and ask are kept here, while Alpaca's quotes also carry bid and ask sizes, exchanges
 * and a timestamp.
 */
class Quote(val bid: Double, val ask: Double) {
    val mid: Double get() = cents((bid + ask) / 2)
}

/**
 * Alpaca's bars also give a trade count and a volume-weighted average price, which this Bar lacks.
 */
class Bar(val t: Instant, val open: Double, val high: Double, val low: Double, val close: Double, val volume: Long)

/** An OCC option symbol such as SPY261218P00600000. */
class OptionSymbol(val underlying: String, val expiration: LocalDate, val isCall: Boolean, val strike: Double) {
    val occ: String
        get() = underlying + expiration.format(yymmdd) + (if (isCall) "C" else "P") +
            "%08d".format((strike * 1000).roundToLong())

    companion object {
        private val pattern = Regex("^([A-Z][A-Z0-9.]{0,5})(\\d{6})([CP])(\\d{8})$")
        private val yymmdd = DateTimeFormatter.ofPattern("yyMMdd")

        fun parse(symbol: String): OptionSymbol? = pattern.matchEntire(symbol)?.destructured?.let { (root, date, right, strike) ->
            runCatching { LocalDate.parse(date, yymmdd) }.getOrNull()
                ?.let { OptionSymbol(root, it, right == "C", strike.toLong() / 1000.0) }
        }
    }
}

class OptionPrice(
    val quote: Quote,
    val iv: Double,
    val delta: Double,
    val gamma: Double,
    val theta: Double,
    val vega: Double,
    val openInterest: Long,
    val volume: Long,
)

fun cents(value: Double): Double = (value * 100).roundToLong() / 100.0

class MarketModel(file: File) {
    val zone: ZoneId = ZoneId.of("America/New_York")
    private val root: JsonObject = Json.parseToJsonElement(file.readText()).jsonObject
    private val anchor: LocalDate = LocalDate.parse(root.text("anchorDate") ?: "2026-01-02")
    private val rate: Double = root.number("riskFreeRate") ?: 0.04
    val symbols: Map<String, SymbolSpec> = root.getValue("symbols").jsonArray.map { it.jsonObject }.associate { s ->
        val symbol = requireNotNull(s.text("symbol")) { "a market symbol has no name" }
        symbol to SymbolSpec(
            symbol = symbol,
            price = requireNotNull(s.number("price")) { "$symbol has no price" },
            drift = s.number("drift") ?: 0.0,
            volatility = s.number("volatility") ?: 0.2,
            volume = s.number("volume")?.toLong() ?: 1_000_000,
            impliedVolatility = s.number("impliedVolatility") ?: s.number("volatility") ?: 0.2,
            optionable = s.text("optionable")?.toBoolean() ?: false,
            exchange = s.text("exchange") ?: "NYSE",
            expirations = s.text("expirations") ?: "weekly",
        )
    }
    private val paths = object : LinkedHashMap<String, DoubleArray>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, DoubleArray>) = size > 5000
    }

    // ---------------------------------------------------------------- New York session calendar

    private fun weekday(date: LocalDate) = date.dayOfWeek != DayOfWeek.SATURDAY && date.dayOfWeek != DayOfWeek.SUNDAY
    /**
     * Every weekday is a full 9:30 to 16:00 session here: exchange holidays and early closes,
     * which Alpaca's clock and calendar report, are not modelled, so isOpen, nextOpen, nextClose,
     * previousClose and the trading-day count can differ from the real market.
     */
    private fun openAt(date: LocalDate): Instant = date.atTime(9, 30).atZone(zone).toInstant()
    private fun closeAt(date: LocalDate): Instant = date.atTime(16, 0).atZone(zone).toInstant()
    fun today(now: Instant): LocalDate = now.atZone(zone).toLocalDate()

    /** Weekdays before [date], counted from 1969-12-29; a weekend day counts as the next Monday. */
    private fun weekdayIndex(date: LocalDate): Long {
        val s = date.toEpochDay() + 3
        return Math.floorDiv(s, 7L) * 5 + min(Math.floorMod(s, 7L), 5L)
    }

    private fun tradingDay(date: LocalDate) = weekdayIndex(date) - weekdayIndex(anchor)

    fun isOpen(now: Instant): Boolean = weekday(today(now)) && !now.isBefore(openAt(today(now))) && now.isBefore(closeAt(today(now)))

    fun nextOpen(now: Instant): Instant = generateSequence(today(now)) { it.plusDays(1) }
        .filter(::weekday).map(::openAt).first { it.isAfter(now) }

    fun nextClose(now: Instant): Instant = generateSequence(today(now)) { it.plusDays(1) }
        .filter(::weekday).map(::closeAt).first { it.isAfter(now) }

    /** The close of the last session that ended before today. */
    fun previousClose(now: Instant): Instant = generateSequence(today(now).minusDays(1)) { it.minusDays(1) }
        .first(::weekday).let(::closeAt)

    /** Session minutes of [date] completed at [now] (0..390). */
    private fun minutesDone(date: LocalDate, now: Instant): Int = when {
        !weekday(date) || !now.isAfter(openAt(date)) -> 0
        !now.isBefore(closeAt(date)) -> 390
        else -> (Duration.between(openAt(date), now).seconds / 60).toInt()
    }

    // ---------------------------------------------------------------- price paths

    private fun mix(value: Long): Long {
        var z = value + -0x61c8864680b583ebL
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }

    private fun uniform(seed: Long, a: Long, b: Long): Double =
        ((mix(seed xor mix(a * 1_000_003 + b)) ushr 11) + 0.5) / (1L shl 53).toDouble()

    private fun normal(seed: Long, a: Long, b: Long): Double =
        sqrt(-2 * ln(uniform(seed, a, b))) * cos(2 * Math.PI * uniform(seed + 1, a, b))

    /** Log price at the open of trading day [d]: a daily random walk with drift from the anchor. */
    private fun logOpen(spec: SymbolSpec, d: Long): Double {
        var walk = 0.0
        if (d >= 0) for (j in 0 until d) walk += normal(spec.seed, j, -1) else for (j in d until 0) walk -= normal(spec.seed, j, -1)
        return ln(spec.price) + (spec.drift - spec.volatility * spec.volatility / 2) * d / 252 + spec.volatility / sqrt(252.0) * walk
    }

    /** Log prices at session minutes 0..390 of day [d]: a Brownian bridge from its open to the next open. */
    private fun path(spec: SymbolSpec, d: Long): DoubleArray = synchronized(paths) {
        paths.getOrPut("${spec.symbol}/$d") {
            val open = logOpen(spec, d)
            val next = open + (spec.drift - spec.volatility * spec.volatility / 2) / 252 +
                spec.volatility / sqrt(252.0) * normal(spec.seed, d, -1)
            val walk = DoubleArray(391)
            for (m in 0 until 390) walk[m + 1] = walk[m] + normal(spec.seed, d, m.toLong())
            val scale = spec.volatility / sqrt(252.0 * 390)
            DoubleArray(391) { m -> open + (next - open) * m / 390 + scale * (walk[m] - walk[390] * m / 390) }
        }
    }

    /** The underlying price at [now]: frozen at the last close outside the session, per minute inside it. */
    fun price(spec: SymbolSpec, now: Instant): Double {
        val date = today(now)
        return exp(path(spec, tradingDay(date))[minutesDone(date, now)])
    }

    private fun minuteVolume(spec: SymbolSpec, d: Long, m: Int): Long {
        val x = (m - 194.5) / 194.5
        val dayFactor = 0.7 + 0.6 * uniform(spec.seed, d, -2)
        return (spec.volume / 390.0 * dayFactor * (1 + 1.5 * x * x) / 1.5 * (0.6 + 0.8 * uniform(spec.seed, d, 1000L + m))).roundToLong()
    }

    private fun minuteBar(spec: SymbolSpec, date: LocalDate, m: Int): Bar {
        val d = tradingDay(date)
        val p = path(spec, d)
        val open = exp(p[m])
        val close = exp(p[m + 1])
        val wiggle = spec.volatility / sqrt(252.0 * 390) / 2
        return Bar(
            openAt(date).plusSeconds(60L * m), open,
            max(open, close) * exp(wiggle * uniform(spec.seed, d, 2000L + m)),
            min(open, close) * exp(-wiggle * uniform(spec.seed, d, 3000L + m)),
            close, minuteVolume(spec, d, m),
        )
    }

    /** Volume of today's session so far, or of the last session when today's has not begun. */
    fun sessionVolume(spec: SymbolSpec, now: Instant): Long {
        var date = today(now)
        while (minutesDone(date, now) == 0) date = date.minusDays(1)
        return (0 until minutesDone(date, now)).sumOf { minuteVolume(spec, tradingDay(date), it) }
    }

    /**
     * Bars of [timeframe] ("5Min", "1Hour", "1Day" ...) whose time lies in [start]..[end], made of
     * session minutes completed by [now]. Intraday bars are aligned to the clock, day bars start at
     * New York midnight.
     */
    fun bars(spec: SymbolSpec, timeframe: String, start: Instant, end: Instant, now: Instant): List<Bar> {
        val (count, unit) = Regex("^(\\d+)(Min|T|Hour|H|Day|D)$").matchEntire(timeframe)?.destructured
            ?: throw HttpError(422, "invalid timeframe $timeframe")
        val minutes = when (unit) { "Min", "T" -> count.toInt(); "Hour", "H" -> count.toInt() * 60; else -> 0 }
        // Week and month timeframes, which Alpaca's bars endpoint accepts, are rejected here with
        // 422.
        if ((minutes == 0 && count != "1") || minutes > 720) throw HttpError(422, "unsupported timeframe $timeframe")
        val last = minOf(end, now)
        val bars = mutableListOf<Bar>()
        var date = start.atZone(zone).toLocalDate()
        while (!openAt(date).isAfter(last)) {
            // Only regular-session minutes become bars, so unlike Alpaca's intraday bars no
            // pre-market or after-hours bars appear.
            val done = minutesDone(date, now)
            val groups = (0 until done).groupBy { m ->
                if (minutes == 0) date.atStartOfDay(zone).toInstant()
                else date.atTime(LocalTime.ofSecondOfDay((570L + m) / minutes * minutes * 60)).atZone(zone).toInstant()
            }
            groups.filterKeys { !it.isBefore(start) && !it.isAfter(end) }.forEach { (t, ms) ->
                val parts = ms.map { minuteBar(spec, date, it) }
                bars += Bar(
                    t, cents(parts.first().open), cents(parts.maxOf { it.high }), cents(parts.minOf { it.low }),
                    cents(parts.last().close), parts.sumOf { it.volume },
                )
            }
            date = date.plusDays(1)
        }
        return bars
    }

    // ---------------------------------------------------------------- quotes

    fun stockQuote(spec: SymbolSpec, now: Instant): Quote {
        val mid = (price(spec, now) * 100).roundToLong()
        val spread = if (spec.liquid) 1L else max(1L, (mid * 0.0005).roundToLong())
        return Quote((mid - spread / 2) / 100.0, (mid - spread / 2 + spread) / 100.0)
    }

    /** A quote for a stock of the market file or an option on one of its optionable symbols. */
    fun quote(symbol: String, now: Instant): Quote? =
        symbols[symbol]?.let { stockQuote(it, now) } ?: OptionSymbol.parse(symbol)?.let { option(it, now)?.quote }

    // ---------------------------------------------------------------- options

    /** Expirations listed on [today]: weekly Fridays for ten weeks (every weekday for two weeks with
     * "daily"), then the monthly third Friday for about thirteen months. */
    fun expirations(spec: SymbolSpec, today: LocalDate): List<LocalDate> = (0L..400L).map(today::plusDays).filter { date ->
        val days = date.toEpochDay() - today.toEpochDay()
        val friday = date.dayOfWeek == DayOfWeek.FRIDAY
        weekday(date) && ((spec.expirations == "daily" && days <= 14) || (friday && days <= 70) || (friday && date.dayOfMonth in 15..21))
    }

    /** The strike ladder's centre: the underlying at today's open, so the ladder holds all day. */
    private fun ladderBase(spec: SymbolSpec, now: Instant) = exp(path(spec, tradingDay(today(now)))[0])

    fun chain(spec: SymbolSpec, now: Instant): List<OptionSymbol> {
        val base = ladderBase(spec, now)
        val step = when { base < 25 -> 0.5; base < 100 -> 1.0; base < 300 -> 2.5; else -> 5.0 }
        val strikes = ((base * 0.5 / step).toLong() + 1..(base * 1.5 / step).toLong()).map { it * step }
        return expirations(spec, today(now)).flatMap { date ->
            strikes.flatMap { strike -> listOf(OptionSymbol(spec.symbol, date, true, strike), OptionSymbol(spec.symbol, date, false, strike)) }
        }
    }

    private fun normalCdf(x: Double): Double {
        val t = 1 / (1 + 0.3275911 * abs(x) / sqrt(2.0))
        val erf = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429)))) * exp(-x * x / 2)
        return if (x >= 0) (1 + erf) / 2 else (1 - erf) / 2
    }

    private fun normalPdf(x: Double) = exp(-x * x / 2) / sqrt(2 * Math.PI)

    /** Black-Scholes price, greeks, quote, open interest and today's volume of [option] at [now]. */
    fun option(option: OptionSymbol, now: Instant): OptionPrice? {
        // Prices come from European Black-Scholes with no dividends and one risk-free rate for all
        // expiries, so the early-exercise and dividend value that real American-style stock
        // options carry is missing.
        val spec = symbols[option.underlying]?.takeIf { it.optionable } ?: return null
        if (option.expiration.isBefore(today(now))) return null
        val s = price(spec, now)
        val k = option.strike
        val t = max(60.0, Duration.between(now, closeAt(option.expiration)).seconds.toDouble()) / (365 * 86400.0)
        val moneyness = ln(k / s)
        val iv = (spec.impliedVolatility * (1 - 0.25 * moneyness + 0.8 * moneyness * moneyness)).coerceIn(0.05, 3.0)
        val d1 = (ln(s / k) + (rate + iv * iv / 2) * t) / (iv * sqrt(t))
        val d2 = d1 - iv * sqrt(t)
        val discount = k * exp(-rate * t)
        val theo = if (option.isCall) s * normalCdf(d1) - discount * normalCdf(d2) else discount * normalCdf(-d2) - s * normalCdf(-d1)
        val theta = (-s * normalPdf(d1) * iv / (2 * sqrt(t)) -
            (if (option.isCall) rate * discount * normalCdf(d2) else -rate * discount * normalCdf(-d2))) / 365
        val theoCents = max(0.0, theo * 100)
        val spread = max(if (spec.liquid) 1L else 5L, (theoCents * if (spec.liquid) 0.03 else 0.08).roundToLong())
        val bid = max(0L, (theoCents - spread / 2.0).roundToLong())
        val seed = option.occ.hashCode().toLong()
        val day = today(now).toEpochDay()
        val baseMoneyness = ln(k / ladderBase(spec, now))
        val days = option.expiration.toEpochDay() - day
        val openInterest = (spec.volume / 2000.0 * exp(-baseMoneyness * baseMoneyness / (2 * 0.12 * 0.12)) /
            (1 + days / 90.0) * (0.5 + uniform(spec.seed, seed, day))).roundToLong()
        val volume = (openInterest * 0.4 * minutesDone(today(now), now) / 390 * (0.5 + uniform(spec.seed + 7, seed, day))).roundToLong()
        return OptionPrice(
            Quote(bid / 100.0, (bid + spread) / 100.0), iv,
            if (option.isCall) normalCdf(d1) else normalCdf(d1) - 1,
            normalPdf(d1) / (s * iv * sqrt(t)), theta, s * normalPdf(d1) * sqrt(t) / 100,
            openInterest, volume,
        )
    }
}
