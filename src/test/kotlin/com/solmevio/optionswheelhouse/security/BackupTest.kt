/*
 * Drives PortableBackup export and the Settings restore path, settingsBackupAction with restoring
 * = true, against the app's own database and vault. seed writes one row per table, with
 * credentials sealed by vaultManager, and export encrypts everything under a passphrase. restore
 * hands the action a fresh Holders, whose states the test inspects alongside the DAOs. A correct
 * passphrase on a cleared database restores every row, with schedules and scanners disabled and
 * the restore gate pending. A wrong passphrase changes nothing and clears the pending import.
 */
package com.solmevio.optionswheelhouse.security

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.db.PremiumLedgerEntity
import com.solmevio.optionswheelhouse.db.ScannerScheduleEntity
import com.solmevio.optionswheelhouse.db.ScheduleEntity
import com.solmevio.optionswheelhouse.db.SymbolListEntity
import com.solmevio.optionswheelhouse.db.VaultEntity
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import com.solmevio.optionswheelhouse.ui.settingsBackupAction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class BackupTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    private val db get() = app.database
    /**
     * Built on the same database and vault the app uses, so restored credentials are sealed again
     * by app.vaultManager.
     */
    private val backup = PortableBackup(app.database, app.vaultManager)
    private val credentials = BrokerCredentials(key = "PKSTANDIN00000000001", secret = "standin-paper-secret-0000000000000000001")
    private val account = AccountEntity("a1", "Paper", "Alpaca", "alpaca-paper", "paper", "****0001", "2026-12-01T00:00:00Z", "2026-12-01T00:00:00Z", true, 1)
    private val list = SymbolListEntity("l1", "Mine", listOf("SPY", "RISE"))
    private val schedule = ScheduleEntity(id = "s1", accountId = "a1", name = "Wheel SPY", strategyId = "wheel", symbol = "SPY", scheduleType = "once", time = "10:00", days = listOf(1, 2, 3, 4, 5), enabled = true)
    private val premium = PremiumLedgerEntity(7, "a1", "o1", "p1", "SPY", "open", 152.5, "2026-12-11T15:00:00Z")
    private val scanner = ScannerScheduleEntity(id = "c1", accountId = "a1", name = "Most active", scanType = "most-active", scheduleType = "once", time = "09:35", days = listOf(1, 2, 3, 4, 5), enabled = true)

    /** The Settings screen's state holders for one restore. */
    private class Holders(bytes: ByteArray) {
        // Starts holding the exported bytes, which the action restores from; a failed restore
        // leaves it null.
        val encryptedImport: MutableState<ByteArray?> = mutableStateOf(bytes)
        val reviewPending = mutableStateOf(false)
        val message = mutableStateOf<String?>(null)
        // Starts true, so the test can see the action turn it off.
        val busy = mutableStateOf(true)
    }

    @Test
    fun exportThenRestoreOnAFreshDatabaseBringsEverythingBackDisabled() = runBlocking<Unit> {
        seed()
        val exported = backup.export(PASSPHRASE.toCharArray())
        // Room refuses clearAllTables on the main thread, so it runs on Dispatchers.IO; the
        // restore then writes into empty tables.
        withContext(Dispatchers.IO) { db.clearAllTables() }

        // A separate array, because the action zero-fills the one it receives, as the check below
        // shows.
        val password = PASSPHRASE.toCharArray()
        val holders = restore(exported, password)

        // The message counts the restored accounts, one here.
        assertEquals("1 account(s) restored. Review accounts and enable schedules when ready.", holders.message.value)
        assertTrue(holders.reviewPending.value)
        assertTrue(RestoreSafetyGate.isPending(app))
        assertFalse(holders.busy.value)
        assertTrue(password.all { it == '\u0000' })
        assertEquals(listOf(account), db.accountDao().getAll())
        assertEquals(listOf(list), db.symbolListDao().getAll())
        // Schedules and scanners come back with enabled false, while accounts, lists and ledger
        // rows come back unchanged.
        assertEquals(listOf(schedule.copy(enabled = false)), db.scheduleDao().getAll())
        assertEquals(listOf(scanner.copy(enabled = false)), db.scannerScheduleDao().getAll())
        assertEquals(listOf(premium), db.premiumLedgerDao().getByAccount("a1"))
        // The credentials are sealed again by this device's vault.
        val sealed = db.vaultDao().getByAccount("a1")!!
        // openCredentials on the restored vault row must return exactly the key and secret that
        // were seeded.
        assertEquals(credentials, app.vaultManager.openCredentials(VaultManager.SealedData(sealed.iv, sealed.tag, sealed.ciphertext)))
    }

    @Test
    fun aWrongPassphraseIsRefusedAndLeavesTheDataUntouched() = runBlocking<Unit> {
        seed()
        // export throws for this shorter passphrase, and runCatching turns that into a failure.
        assertTrue(runCatching { backup.export("too short".toCharArray()) }.isFailure)
        val exported = backup.export(PASSPHRASE.toCharArray())
        // Kept to show that the failed restore does not rewrite the vault row.
        val vaultBefore = db.vaultDao().getByAccount("a1")

        val holders = restore(exported, "wrong passphrase, long enough".toCharArray())

        // After a failure, review stays off, the gate stays clear and the pending import is
        // discarded.
        assertEquals("Restore failed. Check the file and passphrase; local data is unchanged.", holders.message.value)
        assertFalse(holders.reviewPending.value)
        assertFalse(RestoreSafetyGate.isPending(app))
        assertEquals(null, holders.encryptedImport.value)
        assertEquals(listOf(account), db.accountDao().getAll())
        assertEquals(listOf(list), db.symbolListDao().getAll())
        assertEquals(listOf(schedule), db.scheduleDao().getAll())
        assertEquals(listOf(scanner), db.scannerScheduleDao().getAll())
        assertEquals(vaultBefore, db.vaultDao().getByAccount("a1"))
    }

    /** Seeds the way the Accounts screen adds an account: credentials sealed into the vault. */
    private suspend fun seed() {
        // The sealed iv, tag and ciphertext are stored as the vault row keyed by account a1.
        val sealed = app.vaultManager.sealCredentials(credentials)
        db.vaultDao().insert(VaultEntity("a1", sealed.iv, sealed.tag, sealed.ciphertext))
        db.accountDao().insert(account)
        db.symbolListDao().insert(list)
        db.scheduleDao().insert(schedule)
        db.scannerScheduleDao().insert(scanner)
        db.premiumLedgerDao().insert(premium)
    }

    /** Restores as the Settings screen's "Replace and restore" button does. */
    private suspend fun restore(bytes: ByteArray, password: CharArray) = Holders(bytes).also {
        // The action is called directly with the holders' states; encryptedExport gets its own
        // throwaway state because only restore is exercised.
        settingsBackupAction(
            restoring = true,
            context = app,
            backup = backup,
            password = password,
            createBackup = saveLauncherNeverLaunched(),
            encryptedImport = it.encryptedImport,
            restoreReviewPending = it.reviewPending,
            backupMessage = it.message,
            encryptedExport = mutableStateOf(null),
            backupBusy = it.busy,
        )
    }

    /** A restore never opens the save picker, so the launcher it is handed is an unbound one. */
    @Suppress("UNCHECKED_CAST")
    private fun saveLauncherNeverLaunched() =
        ManagedActivityResultLauncher::class.java.constructors.single().newInstance(null, null) as ManagedActivityResultLauncher<String, Uri?>

    companion object {
        // Long enough for export to accept, unlike the shorter passphrase that export refuses.
        private const val PASSPHRASE = "correct horse battery staple"

        // Runs once before the tests here: StandIns.pointAppAt directs the app to a BrokerStandIn
        // over stubs/data and a ServiceStandIn over app-update.json.
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
