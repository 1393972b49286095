/*
 * Filters assets to active, tradable listings on known exchanges with plain ticker shapes, then
 * ranks the remaining ones by recent dollar volume. rank applies eligible first, so bar data is
 * only read for eligible symbols.
 */
package com.solmevio.optionswheelhouse.strategies

object OptionableUniverse {
    private val exchanges = setOf("NASDAQ", "NYSE", "ARCA", "AMEX", "BATS", "NYSEARCA")
    private val symbolPattern = Regex("^[A-Z][A-Z0-9.-]{0,9}$")

    fun eligible(asset: UniverseAsset): Boolean {
        if (asset.status != "active" || !asset.tradable) return false
        // The exchange check ignores case, but status must match exactly and the symbol pattern
        // needs uppercase.
        if (asset.exchange.uppercase() !in exchanges) return false
        if (!symbolPattern.matches(asset.symbol)) return false
        return true
    }

    // Keeps symbols priced 10..1500 with an average dollar volume of at least 5M over the last five bars
    fun rank(assets: List<UniverseAsset>, bars: Map<String, List<UniverseDailyBar>>, limit: Int = 500): List<RankedUniverseSymbol> {
        return assets.filter(::eligible).mapNotNull { asset ->
            val latest = bars[asset.symbol].orEmpty().takeLast(5)
            // Assets with no bars are dropped here.
            val price = latest.lastOrNull()?.close ?: return@mapNotNull null
            // Non-finite products are skipped, and if none remain the average is 0.0, which then
            // fails the threshold. For example, close 20 with volume 300000 on every bar gives 6M,
            // which passes.
            val averageDollarVolume = latest.map { it.close * it.volume }.filter { it.isFinite() }.let { if (it.isEmpty()) 0.0 else it.average() }
            if (price !in 10.0..1500.0 || averageDollarVolume < 5_000_000.0) return@mapNotNull null
            RankedUniverseSymbol(asset.symbol, price, averageDollarVolume)
        }.sortedByDescending { it.averageDollarVolume }.take(limit)
    }
}
