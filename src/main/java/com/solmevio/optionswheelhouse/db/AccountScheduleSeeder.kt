/*
 * Copies every schedule and scanner schedule to one account inside a single Room transaction, then
 * adds one-time scanner schedules for scan types of lists that no schedule refers to. Forks of one
 * logical schedule share the id part before ":copy:", so grouping on that part shows whether the
 * account already holds a copy. Each copy is inserted as soon as it is built and also collected,
 * and the collected copies come back as CopiedSchedules.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.withTransaction

class AccountScheduleSeeder(private val database: AppDatabase) {

    suspend fun copyTo(accountId: String) = database.withTransaction {
        // A missing account throws before any insert, and the exception rolls back the
        // transaction.
        require(database.accountDao().getById(accountId) != null) {
            "The destination account does not exist."
        }

        val schedules = database.scheduleDao().getAll()
        val scannerSchedules = database.scannerScheduleDao().getAll()
        // Keyed by id so that a schedule's listId can lead to its list's scan type.
        val lists = database.symbolListDao().getAll().associateBy { it.id }
        val copiedStrategies = mutableListOf<ScheduleEntity>()
        val copiedScanners = mutableListOf<ScannerScheduleEntity>()

        // Schedules sharing the id before ":copy:" are forks of one logical schedule;
        // each logical schedule gets one copy for the account unless it already has one.
        schedules
            .groupBy { it.id.substringBefore(":copy:") }
            .forEach { (logicalId, forkGroup) ->
                if (forkGroup.none { it.accountId == accountId }) {
                    // The original, whose id equals the logical id, is preferred. For example, a
                    // group holding only "a:copy:x" copies that fork as "a:copy:acct".
                    val source = forkGroup.firstOrNull { it.id == logicalId } ?: forkGroup.first()
                    val scanType = source.scanType ?: lists[source.listId]?.scanType
                    // A list-targeted copy with a known scan type loses its listId and gets
                    // "refresh-before-run" with that scan type.
                    val convertListToLiveScan = source.targetType == "list" && scanType != null
                    // Run state is cleared so the copy counts as never run.
                    val copy = source.copy(
                        id = "$logicalId:copy:$accountId",
                        accountId = accountId,
                        listId = source.listId.takeUnless { convertListToLiveScan },
                        lastRunDate = null,
                        lastRunSlot = null,
                        lastRunKind = null,
                        listPolicy = if (convertListToLiveScan) "refresh-before-run" else source.listPolicy,
                        scanType = if (convertListToLiveScan) scanType else source.scanType
                    )
                    database.scheduleDao().insert(copy)
                    copiedStrategies += copy
                }
            }

        scannerSchedules
            .groupBy { it.id.substringBefore(":copy:") }
            .forEach { (logicalId, forkGroup) ->
                if (forkGroup.none { it.accountId == accountId }) {
                    val source = forkGroup.firstOrNull { it.id == logicalId } ?: forkGroup.first()
                    val copy = source.copy(
                        id = "$logicalId:copy:$accountId",
                        accountId = accountId
                    )
                    database.scannerScheduleDao().insert(copy)
                    copiedScanners += copy
                }
            }
        // Scan types of lists no strategy refers to get a one-time scanner schedule
        // unless the account already has a scanner for that type.
        val referencedListIds = schedules.mapNotNull { it.listId }.toSet()
        // For example, if lists L1 (type A) and L2 (type B) exist and only L1 is referenced, the
        // set is {B}.
        val orphanedStrategyScanTypes = lists.values
            .filter { it.scanType != null && it.id !in referencedListIds }
            .mapNotNull { it.scanType }
            .toSet()
        // Adds the scanners copied above, so a type just copied gets no extra one-time scanner.
        val existingScanTypes = scannerSchedules
            .filter { it.accountId == accountId }
            .map { it.scanType }
            .toSet() + copiedScanners.map { it.scanType }
        (orphanedStrategyScanTypes - existingScanTypes).forEach { scanType ->
            val createList = ScannerScheduleEntity(
                id = "orphan-scan:$scanType:$accountId",
                accountId = accountId,
                name = "Create $scanType list",
                scanType = scanType,
                scheduleType = "once",
                time = "09:35",
                days = listOf(1, 2, 3, 4, 5),
                enabled = true
            )
            // The id is fixed per type and account, so a rerun produces the same id.
            database.scannerScheduleDao().insert(createList)
            copiedScanners += createList
        }

        // This is the transaction block's last value, so copyTo returns it.
        CopiedSchedules(copiedStrategies, copiedScanners)
    }

    data class CopiedSchedules(
        val strategies: List<ScheduleEntity>,
        val scanners: List<ScannerScheduleEntity>
    )
}
