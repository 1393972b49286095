/*
 * Backs the scanner schedule screen. It exposes scanner schedules (optionally narrowed to one
 * account), accounts and strategy schedules as StateFlows fed by DAO flows, plus the scanners
 * whose required product is licensed. Saving first checks the candidate against strategy and
 * scanner schedules read from the database, then inserts it and hands it to the scheduler. A
 * conflict or exception is reported through saveError instead. Editor-side conflict checks and
 * slot suggestions read the last Success state of uiState, so they see no existing scanners until
 * it has emitted.
 */
package com.solmevio.optionswheelhouse.ui.lists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solmevio.optionswheelhouse.db.AccountDao
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleDao
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleDao
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.strategies.ListGeneratorMetadata
import com.solmevio.optionswheelhouse.strategies.ListGeneratorRegistry
import com.solmevio.optionswheelhouse.ui.schedules.ConflictInfo
import com.solmevio.optionswheelhouse.ui.schedules.OpenScheduleSlot
import com.solmevio.optionswheelhouse.ui.schedules.ScheduleConflicts
import com.solmevio.optionswheelhouse.workers.TradingScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ScannersViewModel(
    private val scannerScheduleDao: ScannerScheduleDao,
    private val scheduleDao: ScheduleDao,
    private val accountDao: AccountDao,
    private val licenseManager: LicenseManager,
    private val scheduler: TradingScheduler,
    private val accountId: String? = null
) : ViewModel() {

    private val _licensedScanners = MutableStateFlow<List<ListGeneratorMetadata>>(emptyList())
    val licensedScanners: StateFlow<List<ListGeneratorMetadata>> = _licensedScanners

    private val _saveError = MutableStateFlow<String?>(null)
    val saveError: StateFlow<String?> = _saveError

    /**
     * With accountId null every scanner schedule is shown, otherwise only rows whose accountId
     * matches. Sharing stops 5 seconds after the last collector leaves, so a short configuration
     * change keeps the query running.
     */
    val uiState: StateFlow<ScannersUiState> = scannerScheduleDao.getAllFlow()
        .map { schedules ->
            ScannersUiState.Success(
                if (accountId != null) schedules.filter { it.accountId == accountId } else schedules
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ScannersUiState.Loading)

    val accounts: StateFlow<List<AccountEntity>> = accountDao.getAllFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val strategySchedules: StateFlow<List<ScheduleEntity>> = scheduleDao.getAllFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    init {
        refreshLicensedScanners()
    }

    /**
     * Keeps scanners that have no requiredProductId, and those whose product licenseManager
     * reports as licensed. The result replaces the whole previous list.
     */
    fun refreshLicensedScanners() {
        viewModelScope.launch {
            val allScanners = ListGeneratorRegistry.getScannerMetadata()
            val licensed = allScanners.filter { metadata ->
                val productId = metadata.requiredProductId
                productId == null || licenseManager.isLicensed(productId)
            }
            _licensedScanners.value = licensed
        }
    }

    fun saveSchedule(schedule: ScannerScheduleEntity) {
        viewModelScope.launch {
            // Clearing first keeps a message from an earlier attempt from lingering after a retry.
            _saveError.value = null
            try {
                // Both lists are read fresh from the database rather than from the StateFlows,
                // which may still hold their empty initial values. Only the first conflict found
                // is reported.
                val strategies = scheduleDao.getAll()
                val scanners = scannerScheduleDao.getAll()
                val conflict = ScheduleConflicts.findConflicts(
                    schedule,
                    strategies,
                    scanners
                ).firstOrNull()
                if (conflict != null) {
                    _saveError.value = "Scanner conflicts with ${conflict.kind} '${conflict.name}' at ${conflict.at}."
                    // Returning here skips both insert and scheduling, so a conflicting schedule
                    // is never stored.
                    return@launch
                }
                scannerScheduleDao.insert(schedule)
                // Runs only if the insert did not throw.
                scheduler.scheduleScanner(schedule)
            } catch (e: Exception) {
                // Any exception from the reads, the insert or scheduling ends up here with the
                // same message.
                _saveError.value = "Scanner could not be saved."
            }
        }
    }

    fun clearSaveError() {
        _saveError.value = null
    }

    fun deleteSchedule(schedule: ScannerScheduleEntity) {
        viewModelScope.launch {
            scannerScheduleDao.delete(schedule)
            // The scheduler receives a copy with enabled set to false, and only after the row has
            // been deleted.
            scheduler.scheduleScanner(schedule.copy(enabled = false))
        }
    }

    fun runNow(schedule: ScannerScheduleEntity) {
        scheduler.runScannerNow(schedule)
    }

    /**
     * Compares against the scanners currently held in uiState, which are account-filtered when
     * accountId is set, and against the strategies the caller passes. Unlike saveSchedule, it
     * reads nothing from the database.
     */
    fun checkConflicts(schedule: ScannerScheduleEntity, currentStrategies: List<ScheduleEntity>): List<ConflictInfo> {
        val existing = (successState?.schedules ?: emptyList())
        return ScheduleConflicts.findConflicts(schedule, currentStrategies, existing)
    }

    fun suggestOpenSlot(schedule: ScannerScheduleEntity, currentStrategies: List<ScheduleEntity>): OpenScheduleSlot? {
        val existing = (successState?.schedules ?: emptyList())
        return ScheduleConflicts.suggestOpenSlot(schedule, currentStrategies, existing)
    }

    /**
     * Null while uiState is still Loading. The callers above treat that as an empty scanner list.
     */
    private val successState: ScannersUiState.Success?
        get() = uiState.value as? ScannersUiState.Success

    class Factory(
        private val scannerScheduleDao: ScannerScheduleDao,
        private val scheduleDao: ScheduleDao,
        private val accountDao: AccountDao,
        private val licenseManager: LicenseManager,
        private val scheduler: TradingScheduler,
        private val accountId: String? = null
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create ignores modelClass and always builds a
         * ScannersViewModel from the stored arguments.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ScannersViewModel(scannerScheduleDao, scheduleDao, accountDao, licenseManager, scheduler, accountId) as T
    }
}
