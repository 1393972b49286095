// Stand-in for Alpaca's trading API (the app's trading base URL is <base>v2/) and market-data API
// (data base URL is <base> itself), only the endpoints AlpacaClient calls. Accounts come from the
// operator's accounts file, prices from MarketModel (the market file) and the clock; orders,
// positions, cash and FILL/FEE activities are kept in memory. Nothing is canned.
package com.solmevio.optionswheelhouse.stubs

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Start with `BrokerStandIn(accountsFile, marketFile).start()` (or `BrokerStandIn(dataDir)`, which
 * reads accounts.json and market.json there); each account may spend [requestsPerMinute] requests a
 * minute, past that it gets 429.
 */
class BrokerStandIn(
    accountsFile: File,
    marketFile: File,
    private val requestsPerMinute: Int = 200,
) : StandInServer() {
    constructor(dataDir: File) : this(File(dataDir, "accounts.json"), File(dataDir, "market.json"))

    val market = MarketModel(marketFile)

    private class Position(var qty: Long, var avgPrice: Double)

    private class Leg(val symbol: String, val side: String, val ratio: Long, val intent: String?) {
        var fillPrice: Double? = null
        val sign: Long get() = if (side == "buy") 1 else -1
    }

    private class Order(
        val id: String,
        val clientOrderId: String,
        val orderClass: String,
        val timeInForce: String,
        val qty: Long,
        val limit: Double,
        val legs: List<Leg>,
        val submittedAt: Instant,
        val expiresAt: Instant?,
    ) {
        var status = "new"
        var updatedAt: Instant = submittedAt
        var filledAt: Instant? = null
        var filledAvgPrice: Double? = null
        val isOpen: Boolean get() = status == "new" || status == "accepted"
    }

    private class Account(val keyId: String, val secret: String, var cash: Double, val feePerContract: Double) {
        val id: String = UUID.nameUUIDFromBytes(keyId.toByteArray()).toString()
        val positions = linkedMapOf<String, Position>()
        val orders = mutableListOf<Order>()
        val activities = mutableListOf<JsonObject>()
        var rateWindow = 0L
        var requestsInWindow = 0
    }

    private val accounts: Map<String, Account> = Json.parseToJsonElement(accountsFile.readText()).jsonObject
        .getValue("accounts").jsonArray.map { it.jsonObject }.associate { a ->
            val keyId = requireNotNull(a.text("keyId")) { "an account has no keyId" }
            keyId to Account(keyId, requireNotNull(a.text("secret")), a.number("cash") ?: 0.0, a.number("feePerContract") ?: 0.0)
        }
    private var activitySequence = 0L

    /** Added to the device clock for everything this broker and its market see (a test moves the market on). */
    @Volatile
    var clockOffset: java.time.Duration = java.time.Duration.ZERO

    override fun handle(request: Request): JsonElement {
        val account = accounts[request.header("APCA-API-KEY-ID")]
            ?.takeIf { it.secret == request.header("APCA-API-SECRET-KEY") }
            ?: throw HttpError(401, "request is not authorized", 40110000)
        val now = Instant.now().plus(clockOffset)
        spendBudget(account, request, now)
        refresh(account, now)
        val q = request.query
        request.match("GET", "/v2/account")?.let { return accountJson(account, now) }
        request.match("GET", "/v2/clock")?.let { return clockJson(now) }
        request.match("GET", "/v2/positions")?.let { return JsonArray(account.positions.map { (s, p) -> positionJson(account, s, p, now) }) }
        request.match("GET", "/v2/orders")?.let { return ordersJson(account, q) }
        request.match("GET", "/v2/orders/*")?.let { (id) ->
            return orderJson(account.orders.find { it.id == id } ?: throw HttpError(404, "order not found", 40410000))
        }
        request.match("POST", "/v2/orders")?.let { return orderJson(submit(account, request.body, now)) }
        request.match("GET", "/v2/assets")?.let { return assetsJson(q) }
        request.match("GET", "/v2/account/activities/*")?.let { (type) -> return activitiesJson(account, type, q) }
        request.match("GET", "/v2/options/contracts")?.let { return contractsJson(q, now) }
        request.match("GET", "/v2/stocks/bars")?.let { return barsJson(q["symbols"].orEmpty().split(','), q, now, batch = true) }
        request.match("GET", "/v2/stocks/quotes/latest")?.let {
            return buildJsonObject {
                putJsonObject("quotes") {
                    q["symbols"].orEmpty().split(',').mapNotNull { market.symbols[it] }.forEach { put(it.symbol, quoteJson(it, now)) }
                }
            }
        }
        request.match("GET", "/v2/stocks/*/bars")?.let { (symbol) -> return barsJson(listOf(symbol), q, now, batch = false) }
        request.match("GET", "/v2/stocks/*/quotes/latest")?.let { (symbol) ->
            val spec = market.symbols[symbol] ?: throw HttpError(404, "symbol $symbol not found", 40410000)
            return buildJsonObject { put("symbol", symbol); put("quote", quoteJson(spec, now)) }
        }
        request.match("GET", "/v1beta1/screener/stocks/most-actives")?.let { return mostActivesJson(q, now) }
        request.match("GET", "/v1beta1/options/snapshots")?.let { return snapshotsJson(q["symbols"].orEmpty().split(','), now) }
        // Every other route answers 404, including order cancel, order replace and position close,
        // which Alpaca's trading API offers.
        throw HttpError(404, "endpoint not found")
    }

    // ---------------------------------------------------------------- budget, clock, account

    private fun spendBudget(account: Account, request: Request, now: Instant) {
        val minute = now.epochSecond / 60
        if (account.rateWindow != minute) {
            account.rateWindow = minute
            account.requestsInWindow = 0
        }
        account.requestsInWindow++
        request.replyHeaders["x-ratelimit-limit"] = requestsPerMinute.toString()
        request.replyHeaders["x-ratelimit-remaining"] = max(0, requestsPerMinute - account.requestsInWindow).toString()
        request.replyHeaders["x-ratelimit-reset"] = ((minute + 1) * 60).toString()
        if (account.requestsInWindow > requestsPerMinute) throw HttpError(429, "too many requests.", 42910000)
    }

    private fun nyTime(instant: Instant): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(instant.atZone(market.zone))

    private fun clockJson(now: Instant) = buildJsonObject {
        put("timestamp", nyTime(now))
        put("is_open", market.isOpen(now))
        put("next_open", nyTime(market.nextOpen(now)))
        put("next_close", nyTime(market.nextClose(now)))
    }

    private fun multiplier(symbol: String) = if (OptionSymbol.parse(symbol) != null) 100 else 1

    private fun mark(symbol: String, at: Instant): Double? = market.quote(symbol, at)?.mid

    private fun money(value: Double) = String.format(Locale.US, "%.2f", value)

    private fun decimal(value: Double) = value.toBigDecimal().setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    private fun equity(account: Account, at: Instant) =
        account.cash + account.positions.entries.sumOf { (s, p) -> p.qty * multiplier(s) * (mark(s, at) ?: p.avgPrice) }

    private fun accountJson(account: Account, now: Instant) = buildJsonObject {
        val buyingPower = buyingPower(account, now)
        put("id", account.id)
        put("account_number", "PA" + account.id.filter(Char::isDigit).take(10))
        put("status", "ACTIVE")
        put("currency", "USD")
        put("cash", money(account.cash))
        put("buying_power", money(buyingPower))
        put("options_buying_power", money(buyingPower))
        put("non_marginable_buying_power", money(buyingPower))
        put("equity", money(equity(account, now)))
        put("portfolio_value", money(equity(account, now)))
        put("last_equity", money(equity(account, market.previousClose(now))))
        put("trading_blocked", false)
        put("account_blocked", false)
        put("pattern_day_trader", false)
        // Fixed at level 3 for every account, where Alpaca reports the options level the account
        // is approved for.
        put("options_trading_level", 3)
    }

    // ---------------------------------------------------------------- buying power

    /**
     * Collateral the option positions need: per underlying, the worst expiry value of its options
     * (held shares count at the underlying price), so a cash-secured put needs its strike, a
     * credit spread its width and a covered call nothing. Uncovered calls cannot be collateralised.
     */
    private fun requirement(qtys: Map<String, Long>): Double =
        qtys.keys.mapNotNull { OptionSymbol.parse(it)?.underlying }.distinct().sumOf { underlying ->
            val options = qtys.mapNotNull { (s, q) -> OptionSymbol.parse(s)?.takeIf { it.underlying == underlying }?.let { it to q } }
            val shares = (qtys[underlying] ?: 0L).toDouble()
            if (shares + 100.0 * options.filter { it.first.isCall }.sumOf { it.second } < 0) return@sumOf 1e12
            val worst = (listOf(0.0) + options.map { it.first.strike }).minOf { price ->
                shares * price + options.sumOf { (o, q) -> 100.0 * q * max(0.0, if (o.isCall) price - o.strike else o.strike - price) }
            }
            max(0.0, -worst)
        }

    private fun quantities(account: Account) = account.positions.mapValues { it.value.qty }

    /** What an order holds back: its debit at the limit plus the collateral it adds (never below 0). */
    private fun reserve(account: Account, order: Order): Double {
        val before = quantities(account)
        val after = before.toMutableMap()
        order.legs.forEach { after.merge(it.symbol, it.sign * it.ratio * order.qty) { a, b -> a + b } }
        val debit = if (order.orderClass == "mleg") order.limit * 100 * order.qty
        else order.legs[0].sign * order.limit * multiplier(order.legs[0].symbol) * order.qty
        return max(0.0, max(0.0, debit) + requirement(after) - requirement(before))
    }

    private fun buyingPower(account: Account, now: Instant): Double =
        account.cash - requirement(quantities(account)) - account.orders.filter { it.isOpen }.sumOf { reserve(account, it) }

    // ---------------------------------------------------------------- orders

    private fun submit(account: Account, body: String, now: Instant): Order {
        val json = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: throw HttpError(400, "invalid body")
        val orderClass = json.text("order_class") ?: "simple"
        // Only limit orders are taken; Alpaca also accepts market, stop, stop-limit and
        // trailing-stop orders.
        if (json.text("type") != "limit") throw HttpError(422, "only limit orders are supported", 42210000)
        // Only whole quantities are accepted, where Alpaca allows fractional quantities of
        // fractionable stocks; the asset list here marks none as fractionable.
        val qty = json.text("qty")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 && it.stripTrailingZeros().scale() <= 0 }?.toLong()
            ?: throw HttpError(422, "qty must be a positive whole number", 42210000)
        val limit = json.number("limit_price") ?: throw HttpError(422, "limit_price is required", 42210000)
        val clientOrderId = json.text("client_order_id") ?: UUID.randomUUID().toString()
        if (account.orders.any { it.clientOrderId == clientOrderId }) throw HttpError(422, "client_order_id must be unique", 42210000)
        // Only the simple and mleg classes are supported, so Alpaca's bracket, oco and oto orders
        // get 422 here.
        val legs = when (orderClass) {
            "simple" -> listOf(Leg(json.text("symbol").orEmpty(), json.text("side").orEmpty(), 1, json.text("position_intent")))
            "mleg" -> (json["legs"] as? JsonArray).orEmpty().map { it.jsonObject }.map {
                Leg(it.text("symbol").orEmpty(), it.text("side").orEmpty(), it.text("ratio_qty")?.toLongOrNull() ?: 0, it.text("position_intent"))
            }.takeIf { it.size in 2..4 } ?: throw HttpError(422, "mleg orders need 2 to 4 legs", 42210000)
            else -> throw HttpError(422, "order_class $orderClass is not supported", 42210000)
        }
        legs.forEach { leg ->
            if (leg.side != "buy" && leg.side != "sell") throw HttpError(422, "side must be buy or sell", 42210000)
            if (leg.ratio < 1) throw HttpError(422, "ratio_qty must be a positive whole number", 42210000)
            if (market.quote(leg.symbol, now) == null) throw HttpError(422, "asset ${leg.symbol} is not tradable", 42210000)
            if (orderClass == "mleg" && OptionSymbol.parse(leg.symbol) == null) throw HttpError(422, "mleg legs must be options", 42210000)
            if (OptionSymbol.parse(leg.symbol) == null && leg.side == "sell") {
                // Cash account: stock can only be sold from shares held and not already offered.
                val offered = account.orders.filter { it.isOpen }.sumOf { o ->
                    o.legs.filter { it.symbol == leg.symbol && it.side == "sell" }.sumOf { it.ratio * o.qty }
                }
                if (qty > (account.positions[leg.symbol]?.qty ?: 0L) - offered) {
                    throw HttpError(403, "insufficient qty available for order", 40310000)
                }
            }
        }
        // Every time_in_force other than gtc is treated as day and expires at the next close. An
        // ioc or fok order that cannot fill therefore stays open, where Alpaca would cancel it at
        // once.
        val order = Order(
            UUID.randomUUID().toString(), clientOrderId, orderClass, json.text("time_in_force") ?: "day", qty, limit, legs, now,
            if (json.text("time_in_force") == "gtc") null else market.nextClose(now),
        )
        if (reserve(account, order) > buyingPower(account, now) + 1e-6) {
            throw HttpError(403, "insufficient options buying power for order", 40310000)
        }
        if (!market.isOpen(now)) order.status = "accepted"
        account.orders += order
        fill(account, order, now)
        return order
    }

    /** Expires day orders after their session, fills open orders that became marketable. */
    private fun refresh(account: Account, now: Instant) {
        account.orders.filter { it.isOpen }.forEach { order ->
            if (order.expiresAt != null && !now.isBefore(order.expiresAt)) {
                order.status = "expired"
                order.updatedAt = order.expiresAt
            } else {
                fill(account, order, now)
            }
        }
    }

    /**
     * Fills the whole order when marketable during the session: a simple buy at the ask when its
     * limit reaches it, a sell at the bid; a multi-leg order (limit = net debit, negative for a
     * credit) at the legs' mids when its limit reaches their net.
     */
    private fun fill(account: Account, order: Order, now: Instant) {
        // An order always fills whole and at once, where Alpaca can fill an order in parts over
        // time.
        if (!order.isOpen || !market.isOpen(now)) return
        order.status = "new"
        val quotes = order.legs.map { market.quote(it.symbol, now) ?: return }
        val prices = if (order.orderClass == "mleg") {
            quotes.map { it.mid }.takeIf { mids -> order.limit >= order.legs.indices.sumOf { mids[it] * order.legs[it].sign * order.legs[it].ratio } - 1e-9 }
        } else {
            val price = if (order.legs[0].side == "buy") quotes[0].ask else quotes[0].bid
            listOf(price).takeIf { if (order.legs[0].side == "buy") order.limit >= price - 1e-9 else order.limit <= price + 1e-9 }
        } ?: return
        order.legs.forEachIndexed { i, leg ->
            val qty = order.qty * leg.ratio
            val price = prices[i]
            leg.fillPrice = price
            val position = account.positions.getOrPut(leg.symbol) { Position(0, 0.0) }
            val delta = leg.sign * qty
            if (position.qty == 0L || position.qty.sign == delta.sign) {
                position.avgPrice = (abs(position.qty) * position.avgPrice + qty * price) / (abs(position.qty) + qty)
            } else if (abs(delta) > abs(position.qty)) {
                position.avgPrice = price
            }
            position.qty += delta
            if (position.qty == 0L) account.positions.remove(leg.symbol)
            account.cash -= delta * price * multiplier(leg.symbol)
            account.activities += buildJsonObject {
                put("id", activityId(now))
                put("activity_type", "FILL")
                put("transaction_time", now.toString())
                put("type", "fill")
                put("price", decimal(price))
                put("qty", qty.toString())
                put("side", leg.side)
                put("symbol", leg.symbol)
                put("leaves_qty", "0")
                put("cum_qty", qty.toString())
                put("order_id", order.id)
                put("order_status", "filled")
            }
            val fee = cents(qty * account.feePerContract)
            if (OptionSymbol.parse(leg.symbol) != null && fee > 0) {
                account.cash -= fee
                account.activities += buildJsonObject {
                    put("id", activityId(now))
                    put("activity_type", "FEE")
                    put("transaction_time", now.toString())
                    put("date", market.today(now).toString())
                    put("net_amount", money(-fee))
                    put("description", "Options regulatory fee, $qty contract(s)")
                    put("symbol", leg.symbol)
                    put("qty", qty.toString())
                    put("order_id", order.id)
                    put("status", "executed")
                }
            }
        }
        order.status = "filled"
        order.filledAt = now
        order.updatedAt = now
        order.filledAvgPrice = if (order.orderClass == "mleg") order.legs.sumOf { it.fillPrice!! * it.sign * it.ratio } else prices[0]
    }

    /** Ids sort by time, then by a server-wide sequence, so a page cursor is simply the last id. */
    private fun activityId(now: Instant): String =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS").withZone(ZoneOffset.UTC).format(now) + "::" + "%010d".format(++activitySequence)

    private fun legJson(order: Order, index: Int, leg: Leg) = buildJsonObject {
        put("id", UUID.nameUUIDFromBytes("${order.id}/$index".toByteArray()).toString())
        put("symbol", leg.symbol)
        put("asset_class", if (OptionSymbol.parse(leg.symbol) != null) "us_option" else "us_equity")
        put("side", leg.side)
        put("ratio_qty", leg.ratio.toString())
        put("qty", (leg.ratio * order.qty).toString())
        put("status", order.status)
        put("filled_qty", if (leg.fillPrice != null) (leg.ratio * order.qty).toString() else "0")
        put("filled_avg_price", leg.fillPrice?.let(::decimal))
        put("position_intent", leg.intent)
    }

    private fun orderJson(order: Order) = buildJsonObject {
        val simple = order.orderClass == "simple"
        put("id", order.id)
        put("client_order_id", order.clientOrderId)
        put("created_at", order.submittedAt.toString())
        put("submitted_at", order.submittedAt.toString())
        put("updated_at", order.updatedAt.toString())
        put("filled_at", order.filledAt?.toString())
        put("expired_at", if (order.status == "expired") order.updatedAt.toString() else null)
        put("symbol", if (simple) order.legs[0].symbol else "")
        put("asset_class", if (!simple || OptionSymbol.parse(order.legs[0].symbol) != null) "us_option" else "us_equity")
        put("order_class", order.orderClass)
        put("type", "limit")
        put("order_type", "limit")
        put("time_in_force", order.timeInForce)
        put("qty", order.qty.toString())
        put("limit_price", decimal(order.limit))
        put("status", order.status)
        put("filled_qty", if (order.status == "filled") order.qty.toString() else "0")
        put("filled_avg_price", order.filledAvgPrice?.let(::decimal))
        if (simple) {
            put("side", order.legs[0].side)
            put("position_intent", order.legs[0].intent)
            put("legs", JsonNull)
        } else {
            put("legs", JsonArray(order.legs.mapIndexed { i, leg -> legJson(order, i, leg) }))
        }
    }

    private fun ordersJson(account: Account, query: Map<String, String>): JsonArray {
        val status = query["status"] ?: "open"
        val limit = (query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        // Only status, limit and direction are read; Alpaca's symbols, after, until and nested
        // filters are ignored.
        val chosen = account.orders.filter { status == "all" || (status == "open") == it.isOpen }
        val ordered = if (query["direction"] == "asc") chosen else chosen.asReversed()
        return JsonArray(ordered.take(limit).map(::orderJson))
    }

    private fun positionJson(account: Account, symbol: String, position: Position, now: Instant) = buildJsonObject {
        val price = mark(symbol, now) ?: position.avgPrice
        val costBasis = position.qty * position.avgPrice * multiplier(symbol)
        val marketValue = position.qty * price * multiplier(symbol)
        val closing = account.orders.filter { it.isOpen }.sumOf { order ->
            order.legs.filter { it.symbol == symbol && it.sign.toLong() != position.qty.sign.toLong() }.sumOf { it.ratio * order.qty }
        }
        put("asset_id", UUID.nameUUIDFromBytes(symbol.toByteArray()).toString())
        put("symbol", symbol)
        put("asset_class", if (OptionSymbol.parse(symbol) != null) "us_option" else "us_equity")
        put("qty", position.qty.toString())
        put("qty_available", (position.qty.sign * max(0L, abs(position.qty) - closing)).toString())
        put("side", if (position.qty > 0) "long" else "short")
        put("avg_entry_price", decimal(position.avgPrice))
        put("current_price", decimal(price))
        put("market_value", money(marketValue))
        put("cost_basis", money(costBasis))
        put("unrealized_pl", money(marketValue - costBasis))
        put("unrealized_plpc", decimal((marketValue - costBasis) / abs(costBasis).coerceAtLeast(0.01)))
    }

    // ---------------------------------------------------------------- activities, assets, contracts

    private fun activitiesJson(account: Account, type: String, query: Map<String, String>): JsonArray {
        // Only after, page_size, direction and page_token are read; Alpaca's until and date
        // filters are ignored.
        val after = query["after"]?.let(::parseTime)
        val size = (query["page_size"]?.toIntOrNull() ?: 100).coerceIn(1, 100)
        val descending = query["direction"] != "asc"
        val token = query["page_token"]
        val rows = account.activities.filter { row ->
            row.text("activity_type") == type &&
                (after == null || Instant.parse(row.text("transaction_time")).isAfter(after)) &&
                (token == null || (if (descending) row.text("id")!! < token else row.text("id")!! > token))
        }
        return JsonArray((if (descending) rows.asReversed() else rows).take(size))
    }

    private fun assetsJson(query: Map<String, String>) = buildJsonArray {
        // Every asset here is active, so any other status gives an empty list, where Alpaca would
        // list its inactive assets.
        market.symbols.values
            .filter { query["attributes"]?.contains("has_options") != true || it.optionable }
            .filter { (query["status"] ?: "active") == "active" }
            .forEach { spec ->
                add(buildJsonObject {
                    put("id", UUID.nameUUIDFromBytes(spec.symbol.toByteArray()).toString())
                    put("class", "us_equity")
                    put("exchange", spec.exchange)
                    put("symbol", spec.symbol)
                    put("name", "${spec.symbol} (stand-in market)")
                    put("status", "active")
                    put("tradable", true)
                    put("fractionable", false)
                    putJsonArray("attributes") { if (spec.optionable) add(JsonPrimitive("has_options")) }
                })
            }
    }

    private fun contractsJson(query: Map<String, String>, now: Instant): JsonObject {
        val limit = (query["limit"]?.toIntOrNull() ?: 100).coerceIn(1, 10_000)
        val after = query["page_token"]?.let { String(Base64.getUrlDecoder().decode(it)) }
        fun date(key: String) = query[key]?.let(java.time.LocalDate::parse)
        fun strike(key: String) = query[key]?.toDoubleOrNull()
        // Alpaca's status, root_symbol and style filters are not read.
        val contracts = query["underlying_symbols"].orEmpty().split(',')
            .mapNotNull { market.symbols[it]?.takeIf(SymbolSpec::optionable) }
            .flatMap { market.chain(it, now) }
            .filter { c ->
                (query["type"] == null || query["type"] == (if (c.isCall) "call" else "put")) &&
                    date("expiration_date_gte")?.let { !c.expiration.isBefore(it) } != false &&
                    date("expiration_date_lte")?.let { !c.expiration.isAfter(it) } != false &&
                    strike("strike_price_gte")?.let { c.strike >= it } != false &&
                    strike("strike_price_lte")?.let { c.strike <= it } != false
            }
            .sortedBy { it.occ }
            .filter { after == null || it.occ > after }
        val page = contracts.take(limit)
        return buildJsonObject {
            put("option_contracts", JsonArray(page.map { c ->
                val price = market.option(c, now)
                buildJsonObject {
                    put("id", UUID.nameUUIDFromBytes(c.occ.toByteArray()).toString())
                    put("symbol", c.occ)
                    put("name", "${c.underlying} ${c.expiration} ${if (c.isCall) "Call" else "Put"} ${decimal(c.strike)}")
                    put("status", "active")
                    put("tradable", true)
                    put("expiration_date", c.expiration.toString())
                    put("root_symbol", c.underlying)
                    put("underlying_symbol", c.underlying)
                    put("type", if (c.isCall) "call" else "put")
                    put("style", "american")
                    put("strike_price", decimal(c.strike))
                    put("size", "100")
                    put("open_interest", price?.openInterest?.toString())
                    put("open_interest_date", market.today(now).toString())
                    put("close_price", price?.quote?.mid?.let(::decimal))
                }
            }))
            put("next_page_token", if (contracts.size > limit) Base64.getUrlEncoder().encodeToString(page.last().occ.toByteArray()) else null)
        }
    }

    // ---------------------------------------------------------------- market data

    private fun parseTime(value: String): Instant = runCatching { Instant.parse(value) }
        .recoverCatching { java.time.OffsetDateTime.parse(value).toInstant() }
        .recoverCatching { java.time.LocalDate.parse(value).atStartOfDay(market.zone).toInstant() }
        .getOrElse { throw HttpError(422, "invalid time $value", 42210000) }

    private fun barJson(bar: Bar) = buildJsonObject {
        put("t", bar.t.toString())
        put("o", bar.open)
        put("h", bar.high)
        put("l", bar.low)
        put("c", bar.close)
        put("v", bar.volume)
        // Trade count and vw are derived rather than real trade data. n is volume / 100, and vw is
        // cents() of the mean of open, high, low and close: 10, 12, 9 and 11 give the mean 10.5.
        put("n", bar.volume / 100)
        put("vw", cents((bar.open + bar.high + bar.low + bar.close) / 4))
    }

    /** Bars ordered by symbol then time; a page token is the last symbol and time sent. */
    private fun barsJson(symbols: List<String>, query: Map<String, String>, now: Instant, batch: Boolean): JsonObject {
        // Bars always come in ascending time; Alpaca's sort, feed and adjustment parameters are
        // ignored.
        val start = query["start"]?.let(::parseTime) ?: market.today(now).atStartOfDay(market.zone).toInstant()
        val end = query["end"]?.let(::parseTime) ?: now
        val limit = (query["limit"]?.toIntOrNull() ?: 1000).coerceIn(1, 10_000)
        val after = query["page_token"]?.let { String(Base64.getUrlDecoder().decode(it)).split('|') }
        val all = symbols.distinct().sorted().mapNotNull { market.symbols[it] }.flatMap { spec ->
            market.bars(spec, query["timeframe"] ?: "1Day", start, end, now).map { spec.symbol to it }
        }.filter { (symbol, bar) ->
            after == null || symbol > after[0] || (symbol == after[0] && bar.t.toString() > after[1])
        }
        val page = all.take(limit)
        val token = if (all.size > limit) page.last().let { (s, bar) -> Base64.getUrlEncoder().encodeToString("$s|${bar.t}".toByteArray()) } else null
        return buildJsonObject {
            if (batch) {
                putJsonObject("bars") { page.groupBy({ it.first }, { barJson(it.second) }).forEach { (s, bars) -> put(s, JsonArray(bars)) } }
            } else {
                put("symbol", symbols[0])
                put("bars", JsonArray(page.map { barJson(it.second) }))
            }
            put("next_page_token", token)
        }
    }

    private fun quoteJson(spec: SymbolSpec, now: Instant) = buildJsonObject {
        val quote = market.stockQuote(spec, now)
        put("t", now.toString())
        put("bp", quote.bid)
        // Bid and ask sizes are fixed at 2 and 3, where Alpaca reports the sizes actually quoted.
        put("bs", 2)
        put("ap", quote.ask)
        put("as", 3)
    }

    private fun mostActivesJson(query: Map<String, String>, now: Instant) = buildJsonObject {
        val top = (query["top"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val volumes = market.symbols.values.associate { it.symbol to market.sessionVolume(it, now) }
        putJsonArray("most_actives") {
            // Symbols are always ranked by session volume, with trade_count fixed at volume / 100;
            // Alpaca's by=trades ranking is not read.
            volumes.entries.sortedByDescending { it.value }.take(top).forEach { (symbol, volume) ->
                add(buildJsonObject {
                    put("symbol", symbol)
                    put("volume", volume)
                    put("trade_count", volume / 100)
                })
            }
        }
        put("last_updated", now.toString())
    }

    private fun snapshotsJson(symbols: List<String>, now: Instant) = buildJsonObject {
        putJsonObject("snapshots") {
            symbols.distinct().forEach { symbol ->
                val price = OptionSymbol.parse(symbol)?.let { market.option(it, now) } ?: return@forEach
                // A snapshot carries only the latest quote, greeks, implied volatility and daily
                // bar; Alpaca's latest trade, minute bar and previous daily bar are absent.
                put(symbol, buildJsonObject {
                    putJsonObject("latest_quote") {
                        put("t", now.toString())
                        put("bp", price.quote.bid)
                        put("bs", 10)
                        put("ap", price.quote.ask)
                        put("as", 10)
                    }
                    putJsonObject("greeks") {
                        put("delta", price.delta)
                        put("gamma", price.gamma)
                        put("theta", price.theta)
                        put("vega", price.vega)
                    }
                    put("implied_volatility", price.iv)
                    putJsonObject("daily_bar") {
                        put("t", market.today(now).atStartOfDay(market.zone).toInstant().toString())
                        put("c", price.quote.mid)
                        put("v", price.volume)
                    }
                })
            }
        }
        // All requested symbols come back in one page with a null token; Alpaca's limit and paging
        // are not applied.
        put("next_page_token", null as String?)
    }

    companion object {
        /** Runs as a process: `BrokerStandIn <accounts.json> <market.json> [port] [requests-per-minute]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size >= 2) { "usage: BrokerStandIn <accounts.json> <market.json> [port] [requests-per-minute]" }
            val broker = BrokerStandIn(File(args[0]), File(args[1]), args.getOrNull(3)?.toInt() ?: 200)
            val base = broker.start(args.getOrNull(2)?.toInt() ?: 0)
            println("BrokerStandIn: trading ${base}v2/  data $base")
            Thread.sleep(Long.MAX_VALUE)
        }
    }
}
