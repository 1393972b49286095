package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A named list of symbols.
 */
@Entity(tableName = "symbol_lists")
data class SymbolListEntity(
    @PrimaryKey
    val id: String,
    val name: String,
    val symbols: List<String>,
    val isSystem: Boolean = false,
    val scanType: String? = null,
    val generatedAt: String? = null,
    val metadataJson: String = "{}",
    val sourceAccountId: String? = null,
) {
    /** Lists with a scan type are only available to the account they were generated for. */
    fun isAvailableTo(accountId: String): Boolean =
        scanType == null || sourceAccountId == accountId
}
