package com.solmevio.optionswheelhouse.ui.schedules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solmevio.optionswheelhouse.db.AccountDao
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleDao
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleDao
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.SymbolListDao
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.strategies.ListGeneratorMetadata
import com.solmevio.optionswheelhouse.strategies.ListGeneratorRegistry
import com.solmevio.optionswheelhouse.strategies.StrategyMetadata
import com.solmevio.optionswheelhouse.strategies.StrategyRegistry
import com.solmevio.optionswheelhouse.workers.TradingScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SchedulesViewModel(
    private val scheduleDao: ScheduleDao,
    private val scannerScheduleDao: ScannerScheduleDao,
    private val symbolListDao: SymbolListDao,
    private val accountDao: AccountDao,
    private val licenseManager: LicenseManager,
    private val scheduler: TradingScheduler,
    /** When non-null, only schedules belonging to this account are shown. */
    private val accountId: String? = null
) : ViewModel() {

    private val _licensedStrategies = MutableStateFlow<List<StrategyMetadata>>(emptyList())
    val licensedStrategies: StateFlow<List<StrategyMetadata>> = _licensedStrategies

    private val _licensedScanners = MutableStateFlow<List<ListGeneratorMetadata>>(emptyList())
    val licensedScanners: StateFlow<List<ListGeneratorMetadata>> = _licensedScanners
    // Cleared to null when a save starts or when the caller acknowledges the error.
    private val _saveError = MutableStateFlow<String?>(null)
    val saveError: StateFlow<String?> = _saveError

    /**
     * This block must stay below the flows it fills. Kotlin runs initializers in declaration
     * order, so moving it up would launch against fields that are still null.
     */
    init {
        refreshLicensedProducts()
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream query alive for 5 seconds after the last collector
     * leaves, so a brief resubscribe does not restart from Loading.
     */
    val uiState: StateFlow<SchedulesUiState> =
        scheduleDao.getAllFlow()
            .map { schedules ->
                // Filter to the scoped account when provided; show all accounts when null.
                val scoped = if (accountId != null) schedules.filter { it.accountId == accountId } else schedules
                SchedulesUiState.Success(scoped)
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SchedulesUiState.Loading)

    val symbolLists: StateFlow<List<SymbolListEntity>> =
        symbolListDao.getAllFlow()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val accounts: StateFlow<List<AccountEntity>> =
        accountDao.getAllFlow()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Current scanner schedules. */
    val scannerSchedules: StateFlow<List<ScannerScheduleEntity>> =
        scannerScheduleDao.getAllFlow()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Entries with no requiredProductId are always included. Call this again after a license
     * change, because the lists are not updated otherwise.
     */
    fun refreshLicensedProducts() {
        viewModelScope.launch {
            _licensedStrategies.value = StrategyRegistry.strategies.filter { meta ->
                meta.requiredProductId == null || licenseManager.isLicensed(meta.requiredProductId)
            }
            _licensedScanners.value = ListGeneratorRegistry.scannerMetadata.filter { meta ->
                meta.requiredProductId == null || licenseManager.isLicensed(meta.requiredProductId)
            }
        }
    }

    fun saveSchedule(schedule: ScheduleEntity) {
        viewModelScope.launch {
            // This clears any earlier error so a stale message isn't shown for this attempt.
            _saveError.value = null
            try {
            // Guard against unavailable / unlicensed symbol lists; the list is re-read from Room.
            if (schedule.targetType == "list") {
                // Each early return in this guard leaves saveError null, so the UI gets no message
                // when a save is rejected here.
                if (schedule.listPolicy == "refresh-before-run") {
                    // The "list" is generated at run time; the licensed product is the generator.
                    // The generator must be licensed or nothing is saved.
                    val scanType = schedule.scanType ?: return@launch
                    val meta = ListGeneratorRegistry.scannerMetadata.firstOrNull { it.id == scanType }
                        ?: return@launch
                    // A generator with no requiredProductId also ends the save here, so only
                    // generators tied to a licensed product can be saved.
                    val requiredProductId = meta.requiredProductId ?: return@launch
                    if (!licenseManager.isLicensed(requiredProductId)) return@launch
                } else {
                    val listId = schedule.listId ?: return@launch
                    val list = symbolListDao.getById(listId) ?: return@launch
                    if (!list.isAvailableTo(schedule.accountId)) return@launch
                }
            }
            // Reject schedules that overlap an existing strategy or scanner schedule before writing.
            val allSchedules = scheduleDao.getAll()
            val allScanners = scannerScheduleDao.getAll()
                // Conflicts are checked against every schedule in the database, across all
                // accounts. The scoped uiState used by checkConflicts is not used here.
                val conflicts = ScheduleConflicts.findConflicts(
                    candidate = schedule,
                    existingSchedules = allSchedules,
                    scannerSchedules = allScanners
                )
                // Only the first conflict is reported, for example "Schedule conflicts with <kind>
                // 'Morning CSP' at 09:35."
                if (conflicts.isNotEmpty()) {
                    val first = conflicts.first()
                    _saveError.value = "Schedule conflicts with ${first.kind} '${first.name}' at ${first.at}."
                    return@launch
                }
                // The row is inserted before scheduling. If the insert throws, scheduler.schedule
                // is never called and the catch sets the generic error.
                scheduleDao.insert(schedule)
                scheduler.schedule(schedule)
            } catch (e: Exception) {
                // Surface a readable error instead of crashing.
                _saveError.value = "Schedule could not be saved."
            }
        }
    }

    /** Call once the UI has shown (or dismissed) the error. */
    fun clearSaveError() { _saveError.value = null }

    fun deleteSchedule(schedule: ScheduleEntity) {
        viewModelScope.launch {
            scheduleDao.delete(schedule)
            // The scheduler is handed the deleted schedule as a disabled copy, not just left
            // alone.
            scheduler.schedule(schedule.copy(enabled = false))  // reschedule as disabled
        }
    }

    fun generateListNow(schedule: ScheduleEntity) {
        // Only list targets that are refreshed before each run have a scanner to run now.
        if (schedule.targetType != "list" || schedule.listPolicy != "refresh-before-run" || schedule.scanType == null) return
        scheduler.generateListNow(schedule)
    }

    /**
     * Checks whether [schedule] conflicts with any existing strategy or scanner schedule.
     * Call this from the UI before saving to surface a warning to the user.
     */
    fun checkConflicts(schedule: ScheduleEntity, currentScanners: List<ScannerScheduleEntity>): List<ConflictInfo> {
        // This compares only against the schedules in uiState, which are filtered to accountId. It
        // is empty while uiState is Loading or has never been collected, so it can report fewer
        // conflicts than saveSchedule would find.
        val existing = (uiState.value as? SchedulesUiState.Success)?.schedules ?: emptyList()
        return ScheduleConflicts.findConflicts(schedule, existing, currentScanners)
    }

    /**
     * Suggests an open time slot for [schedule], avoiding conflicts with all existing
     * strategies and scanner schedules. Returns an [OpenScheduleSlot] the UI can pre-fill into
     * the schedule form when a conflict is detected.
     */
    fun suggestOpenSlot(schedule: ScheduleEntity, currentScanners: List<ScannerScheduleEntity>): OpenScheduleSlot? {
        // This uses the same scoped, possibly empty list as checkConflicts, so the suggested slot
        // ignores other accounts' schedules.
        val existing = (uiState.value as? SchedulesUiState.Success)?.schedules ?: emptyList()
        return ScheduleConflicts.suggestOpenSlot(schedule, existing, currentScanners)
    }

    class Factory(
        private val scheduleDao: ScheduleDao,
        private val scannerScheduleDao: ScannerScheduleDao,
        private val symbolListDao: SymbolListDao,
        private val accountDao: AccountDao,
        private val licenseManager: LicenseManager,
        private val scheduler: TradingScheduler,
        private val accountId: String? = null
    ) : ViewModelProvider.Factory {
        /**
         * This always builds a SchedulesViewModel, whatever modelClass is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SchedulesViewModel(scheduleDao, scannerScheduleDao, symbolListDao, accountDao, licenseManager, scheduler, accountId) as T
    }
}
