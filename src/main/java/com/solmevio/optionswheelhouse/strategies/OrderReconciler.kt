package com.solmevio.optionswheelhouse.strategies

import com.solmevio.optionswheelhouse.db.PremiumLedgerDao
import com.solmevio.optionswheelhouse.db.PremiumLedgerEntity
import java.time.Instant

class OrderReconciler(
    private val premiumLedgerDao: PremiumLedgerDao,
) {
    data class OrderUpdate(
        val id: String,
        val status: String,
        val filledAvgPrice: Double? = null,
        val filledQty: Double? = null,
        val symbol: String,
        val filledAt: String? = null,
    )

    suspend fun applyOrderUpdate(accountId: String, proposalId: String?, kind: String, order: OrderUpdate): Boolean {
        if (order.status != "filled") return false
        if (premiumLedgerDao.exists(order.id)) return false
        val price = order.filledAvgPrice ?: 0.0
        val qty = order.filledQty ?: 0.0
        // One option contract covers 100 shares.
        val amount = price * qty * 100.0
        check(!amount.isNaN() && !amount.isInfinite()) {
            "Filled order ${order.id} has invalid fill details."
        }
        // Buying back a short position pays premium out.
        val signed = if (kind == "close_short") -amount else amount
        premiumLedgerDao.insert(
            PremiumLedgerEntity(
                accountId = accountId,
                orderId = order.id,
                proposalId = proposalId ?: "",
                symbol = order.symbol,
                kind = kind,
                amount = signed,
                at = order.filledAt ?: Instant.now().toString(),
            ),
        )
        return true
    }

    companion object {
        val TERMINAL_ORDER_STATUSES = setOf(
            "canceled",
            "done_for_day",
            "expired",
            "rejected",
            "replaced",
            "stopped",
            "suspended",
            "calculated",
        )
    }
}
