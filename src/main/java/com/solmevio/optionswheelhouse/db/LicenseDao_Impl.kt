/*
 * Implements LicenseDao on Room for the license_info table. insert writes a LicenseEntity through
 * one reusable insert adapter, getLicense maps the row with id 0 back into an entity, and clear
 * deletes every row. Each method runs its SQL inside performSuspending on the held RoomDatabase,
 * and each statement it prepares is closed in a finally block.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class LicenseDao_Impl(
  __db: RoomDatabase,
) : LicenseDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call; it pairs the SQL text with the code that
   * binds an entity's fields to it.
   */
  private val __insertAdapterOfLicenseEntity: EntityInsertAdapter<LicenseEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLicenseEntity = object : EntityInsertAdapter<LicenseEntity>() {
      // OR REPLACE means a row whose id already exists is overwritten instead of failing, so
      // saving twice with the default id 0 still leaves one row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `license_info` (`id`,`licenseJson`,`activationJson`,`deviceId`,`devicePublicKey`,`devicePrivateKeyIv`,`devicePrivateKeyTag`,`devicePrivateKeyCiphertext`) VALUES (?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and follow the column list in the SQL, so reordering either
      // side means changing both; activationJson is the only field that can bind NULL.
      protected override fun bind(statement: SQLiteStatement, entity: LicenseEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.licenseJson)
        val _tmpActivationJson: String? = entity.activationJson
        if (_tmpActivationJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpActivationJson)
        }
        statement.bindText(4, entity.deviceId)
        statement.bindText(5, entity.devicePublicKey)
        statement.bindText(6, entity.devicePrivateKeyIv)
        statement.bindText(7, entity.devicePrivateKeyTag)
        statement.bindText(8, entity.devicePrivateKeyCiphertext)
      }
    }
  }

  /**
   * The flags ask for a writable connection (not read-only) and run the insert in a transaction.
   */
  public override suspend fun insert(license: LicenseEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfLicenseEntity.insert(_connection, license)
  }

  /**
   * Looks up id 0 only, so a row stored under any other id is never returned; gives null when the
   * table has no such row.
   */
  public override suspend fun getLicense(): LicenseEntity? {
    val _sql: String = "SELECT * FROM license_info WHERE id = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are found by column name, so the order of columns in SELECT * does not matter; a
        // missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLicenseJson: Int = getColumnIndexOrThrow(_stmt, "licenseJson")
        val _columnIndexOfActivationJson: Int = getColumnIndexOrThrow(_stmt, "activationJson")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfDevicePublicKey: Int = getColumnIndexOrThrow(_stmt, "devicePublicKey")
        val _columnIndexOfDevicePrivateKeyIv: Int = getColumnIndexOrThrow(_stmt, "devicePrivateKeyIv")
        val _columnIndexOfDevicePrivateKeyTag: Int = getColumnIndexOrThrow(_stmt, "devicePrivateKeyTag")
        val _columnIndexOfDevicePrivateKeyCiphertext: Int = getColumnIndexOrThrow(_stmt,
            "devicePrivateKeyCiphertext")
        val _result: LicenseEntity?
        if (_stmt.step()) {
          val _tmpId: Int
          // SQLite returns integers as Long, so the value is narrowed back to the entity's Int.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpLicenseJson: String
          _tmpLicenseJson = _stmt.getText(_columnIndexOfLicenseJson)
          val _tmpActivationJson: String?
          if (_stmt.isNull(_columnIndexOfActivationJson)) {
            _tmpActivationJson = null
          } else {
            _tmpActivationJson = _stmt.getText(_columnIndexOfActivationJson)
          }
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpDevicePublicKey: String
          _tmpDevicePublicKey = _stmt.getText(_columnIndexOfDevicePublicKey)
          val _tmpDevicePrivateKeyIv: String
          _tmpDevicePrivateKeyIv = _stmt.getText(_columnIndexOfDevicePrivateKeyIv)
          val _tmpDevicePrivateKeyTag: String
          _tmpDevicePrivateKeyTag = _stmt.getText(_columnIndexOfDevicePrivateKeyTag)
          val _tmpDevicePrivateKeyCiphertext: String
          _tmpDevicePrivateKeyCiphertext = _stmt.getText(_columnIndexOfDevicePrivateKeyCiphertext)
          _result = LicenseEntity(_tmpId,_tmpLicenseJson,_tmpActivationJson,_tmpDeviceId,_tmpDevicePublicKey,_tmpDevicePrivateKeyIv,_tmpDevicePrivateKeyTag,_tmpDevicePrivateKeyCiphertext)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing here frees the statement even when reading a column throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all rows whatever their id; after it, getLicense returns null.
   */
  public override suspend fun clear(): Unit {
    val _sql: String = "DELETE FROM license_info"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps directly to an Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
