/*
 * Publishes a generated symbol list as the "Latest" list for its scan type and account. The
 * previous non-empty Latest list is first copied under a fresh id and a dated name. Old dated
 * copies are then pruned per scan type and account, sparing any that a list schedule points to.
 * Each public method runs inside one Room transaction, so archiving, replacing and pruning succeed
 * or fail together.
 */
package com.solmevio.optionswheelhouse.strategies

import androidx.room.withTransaction
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

class GeneratedListPublisher(private val database: AppDatabase) {
    /**
     * A blank accountId throws inside the transaction, so nothing is written.
     */
    suspend fun publish(result: ListGeneratorResult, metadataJson: String, accountId: String): SymbolListEntity = database.withTransaction {
        require(accountId.isNotBlank()) { "A source account is required for a generated list." }
        // The id depends only on scan type and account, so each run overwrites the same Latest
        // slot.
        val stableId = latestId(result.scanType, accountId)
        val existing = database.symbolListDao().getById(stableId)
        // Keep the previous non-empty "Latest" list as a dated history entry.
        existing?.takeIf { it.symbols.isNotEmpty() }?.let { previous ->
            database.symbolListDao().insert(previous.copy(id = UUID.randomUUID().toString(), name = "${baseName(previous.name)} - ${dateStamp(previous.generatedAt)}"))
        }
        // Only the first 10 symbols are kept.
        val latest = SymbolListEntity(id = stableId, name = "${baseName(result.name)} - $LATEST_SUFFIX", symbols = result.symbols.take(10), isSystem = true, scanType = result.scanType, generatedAt = result.generatedAt, metadataJson = metadataJson, sourceAccountId = accountId)
        database.symbolListDao().insert(latest)
        // Pruning runs after the archive insert, so the new dated copy counts toward the retention
        // limit.
        prune(database)
        latest
    }

    /**
     * Returns how many lists prune deleted.
     */
    suspend fun maintain(): Int = database.withTransaction {
        prune(database)
    }

    // Deletes history lists beyond the retention limit, except those referenced by list schedules.
    private suspend fun prune(database: AppDatabase): Int {
        val lists = database.symbolListDao().getAll()
        // Schedules without a listId are skipped.
        val protected = database.scheduleDao().getAll().filter { it.targetType == "list" }.mapNotNull { it.listId }.toSet()
        val obsolete = obsoleteIds(lists, protected)
        return if (obsolete.isEmpty()) 0 else database.symbolListDao().deleteByIds(obsolete)
    }

    companion object {
        private const val LATEST_SUFFIX = "Latest"
        private const val LATEST_ID_PREFIX = "system-target-scan-latest:"

        fun latestId(scanType: String, accountId: String): String = "$LATEST_ID_PREFIX$scanType:$accountId"

        /**
         * For example, "Puts - Latest" or "Puts - 20240101" both become "Puts", so names never
         * stack suffixes.
         */
        fun baseName(name: String): String = name.replace(Regex("""\s+-\s+(Latest|\d{8})$"""), "")

        /**
         * Formats as yyyyMMdd in New York time. A null or unparsable timestamp falls back to
         * today's date there.
         */
        fun dateStamp(generatedAt: String?): String = runCatching { DateTimeFormatter.BASIC_ISO_DATE.format(Instant.parse(generatedAt).atZone(ZoneId.of("America/New_York")).toLocalDate()) }.getOrElse { DateTimeFormatter.BASIC_ISO_DATE.format(LocalDate.now(ZoneId.of("America/New_York"))) }

        fun obsoleteIds(lists: List<SymbolListEntity>, protectedIds: Set<String>, maximumHistory: Int = 10): List<String> {
            val history = lists.filter { it.scanType != null && !it.id.startsWith(LATEST_ID_PREFIX) && it.generatedAt != null }
            // Sorting compares generatedAt as strings. For example, with 13 lists in a group, the
            // 3 oldest are dropped, minus any protected ones.
            return history.groupBy { it.scanType to it.sourceAccountId }.values.flatMap { group ->
                group.sortedByDescending { it.generatedAt }.drop(maximumHistory).filterNot { it.id in protectedIds }.map { it.id }
            }
        }
    }
}
