package com.solmevio.optionswheelhouse.strategies

import kotlin.collections.emptyList
import kotlin.collections.firstOrNull
import kotlin.collections.listOf
import kotlin.collections.plus
import kotlin.to

class MultiLegOptionStrategy(private val client: BrokerClient) : Strategy {
    // Fetches the underlying quote, the open positions and the option chain, then turns the
    // selected candidate into an evaluation result. Any failure yields no results.
    override suspend fun evaluate(symbols: List<String>, parameters: Map<String, String>): List<EvaluationResult> {
        return try {
            // Only the first symbol is evaluated; an empty list yields no results.
            val underlying = symbols.firstOrNull() ?: return emptyList()
            // Adding the pair last means the evaluated symbol replaces any "underlying" value
            // already in the parameters.
            val merged = WindowsOptionParity.parameters(id, parameters) + ("underlying" to underlying)
            val quote = client.getLatestStockQuote(underlying)
            // Spot is the bid/ask midpoint, e.g. bid 99.0 and ask 101.0 give 100.0.
            val spot = (quote.bidPrice + quote.askPrice) / 2.0
            val positions = client.getPositions()
            val chain = fetchOptionChain(underlying, spot, merged)
            val candidate = selectCandidate(chain, spot, merged, positions) ?: return emptyList()
            listOf(EvaluationResult(underlying, candidate.effect, id, price = candidate.price, reservedRisk = candidate.riskPerContract))
        } catch (e: Exception) {
            emptyList()
        }
    }

}
