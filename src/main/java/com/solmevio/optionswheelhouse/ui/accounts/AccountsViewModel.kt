/*
 * Backs an accounts screen: it keeps the stored accounts and each account's premium totals in
 * state flows the UI observes, and it adds and removes accounts. `refresh` reloads both flows. It
 * runs on creation and again at the end of every add and delete, so the flows follow each database
 * change. Adding an account seals the broker credentials into the vault, stores the account with a
 * masked key, then copies schedules for it and registers them with the scheduler. Deleting an
 * account disables and removes its schedules before it deletes the account and vault rows.
 */
package com.solmevio.optionswheelhouse.ui.accounts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solmevio.optionswheelhouse.db.AccountDao
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.AccountScheduleSeeder
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.db.PremiumLedgerDao
import com.solmevio.optionswheelhouse.db.VaultDao
import com.solmevio.optionswheelhouse.db.VaultEntity
import com.solmevio.optionswheelhouse.security.BrokerCredentials
import com.solmevio.optionswheelhouse.security.VaultManager
import com.solmevio.optionswheelhouse.workers.TradingScheduler
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AccountsViewModel(
    private val accountDao: AccountDao,
    private val vaultDao: VaultDao,
    private val premiumLedgerDao: PremiumLedgerDao,
    private val vaultManager: VaultManager,
    private val database: AppDatabase,
    private val scheduler: TradingScheduler
) : ViewModel() {

    /**
     * `netPremiumAllTime` sums every ledger amount for the account; `netPremiumToday` sums only
     * the entries whose `at` text starts with today's date.
     */
    data class AccountSummary(
        val netPremiumAllTime: Double,
        val netPremiumToday: Double
    )

    private val _accounts = MutableStateFlow<List<AccountEntity>>(emptyList())
    val accounts: StateFlow<List<AccountEntity>> = _accounts

    /**
     * Keyed by account id, built from the same account list that `refresh` publishes to
     * `accounts`.
     */
    private val _summaries = MutableStateFlow<Map<String, AccountSummary>>(emptyMap())
    val summaries: StateFlow<Map<String, AccountSummary>> = _summaries

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            val all = accountDao.getAll()
            _accounts.value = all
            val today = LocalDate.now().toString()
            val map = mutableMapOf<String, AccountSummary>()
            for (acct in all) {
                val ledger = premiumLedgerDao.getByAccount(acct.id)
                val netAll = ledger.sumOf { it.amount }
                // An account with no ledger entries gets 0.0 for both totals.
                val netToday = ledger.filter { it.at.startsWith(today) }.sumOf { it.amount }
                map[acct.id] = AccountSummary(netAll, netToday)
            }
            // Replaces the whole map rather than merging, so deleted accounts drop out of
            // `summaries`.
            _summaries.value = map
        }
    }

    fun addAccount(name: String, key: String, secret: String, environment: String) {
        viewModelScope.launch {
            val id = java.util.UUID.randomUUID().toString()
            // New accounts always start with approval required and a one-contract cap, and the
            // account row below repeats both values.
            val creds = BrokerCredentials(key = key, secret = secret, requireApproval = true, maxContracts = 1)
            val sealed = vaultManager.sealCredentials(creds)
            // Any environment other than exactly "paper" maps to the live provider.
            val provider = if (environment == "paper") "alpaca-paper" else "alpaca-live"
            // For a key of four characters or fewer, `takeLast` returns the whole key.
            val maskedKey = "****${key.takeLast(4)}"
            val account = AccountEntity(
                id = id,
                name = name,
                broker = "Alpaca",
                brokerId = provider,
                environment = environment,
                keyHint = maskedKey,
                createdAt = Instant.now().toString(),
                verifiedAt = Instant.now().toString(),
                requireApproval = true,
                maxContracts = 1
            )
            val sealedEntity = VaultEntity(
                accountId = id,
                iv = sealed.iv,
                tag = sealed.tag,
                ciphertext = sealed.ciphertext
            )
            // Insert vault + account first, then seed schedules.
            vaultDao.insert(sealedEntity)
            accountDao.insert(account)
            // Schedules are copied only after the account row exists, and every copied strategy
            // and scanner is then handed to the scheduler.
            val copied = AccountScheduleSeeder(database).copyTo(id)
            for (s in copied.strategies) scheduler.schedule(s)
            for (s in copied.scanners) scheduler.scheduleScanner(s)
            refresh()
        }
    }

    fun deleteAccount(account: AccountEntity) {
        viewModelScope.launch {
            // Loads every schedule and filters by account id in memory.
            val orphanedSchedules = database.scheduleDao().getAll()
                .filter { it.accountId == account.id }
            for (s in orphanedSchedules) {
                database.scheduleDao().delete(s)
                // After the row is deleted, a copy with `enabled` set to false is passed to the
                // scheduler, so the scheduler sees the schedule as disabled.
                scheduler.schedule(s.copy(enabled = false))
            }
            val orphanedScanners = database.scannerScheduleDao().getAll()
                .filter { it.accountId == account.id }
            for (s in orphanedScanners) {
                database.scannerScheduleDao().delete(s)
                scheduler.scheduleScanner(s.copy(enabled = false))
            }
            accountDao.delete(account)
            vaultDao.delete(account.id)
            refresh()
        }
    }

    class Factory(
        private val accountDao: AccountDao,
        private val vaultDao: VaultDao,
        private val premiumLedgerDao: PremiumLedgerDao,
        private val vaultManager: VaultManager,
        private val database: AppDatabase,
        private val scheduler: TradingScheduler
    ) : ViewModelProvider.Factory {
        /**
         * Ignores `modelClass` and always builds an `AccountsViewModel`, so the cast is unchecked.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AccountsViewModel(
                accountDao, vaultDao, premiumLedgerDao, vaultManager, database, scheduler
            ) as T
        }
    }
}
