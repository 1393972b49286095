/*
 * Lists the entity classes whose tables make up this database at schema version 13. It also
 * exposes one abstract getter for each of the eleven DAOs, through which callers reach those
 * tables once the database is built.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The app's Room database. Room.databaseBuilder loads the hand-kept AppDatabase_Impl beside it,
 * which holds the version 13 schema.
 */
@Database(
    version = 13,
    entities = [
        AccountEntity::class,
        StrategyRunEntity::class,
        MonitorPassEntity::class,
        PositionMonitorStateEntity::class,
        TradeActivitySnapshotEntity::class,
        SymbolListEntity::class,
        ScheduleEntity::class,
        PremiumLedgerEntity::class,
        VaultEntity::class,
        LicenseEntity::class,
        ScannerScheduleEntity::class,
    ],
)
/**
 * Registers Converters for the whole database, so every entity field of type List<String> or
 * List<Int> is stored through its JSON functions.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun strategyRunDao(): StrategyRunDao
    abstract fun monitorPassDao(): MonitorPassDao
    abstract fun positionMonitorStateDao(): PositionMonitorStateDao
    abstract fun tradeActivitySnapshotDao(): TradeActivitySnapshotDao
    abstract fun premiumLedgerDao(): PremiumLedgerDao
    abstract fun vaultDao(): VaultDao
    abstract fun scheduleDao(): ScheduleDao
    abstract fun licenseDao(): LicenseDao
    abstract fun symbolListDao(): SymbolListDao
    abstract fun scannerScheduleDao(): ScannerScheduleDao
}
