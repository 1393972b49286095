/*
 * Creates and restores passphrase-encrypted backups of the app's database tables and broker
 * credentials. export reads the listed tables and the vault entries in one transaction and builds
 * a JSON document, with each credential decrypted to plain form. It then encrypts that document
 * with AES-GCM under a PBKDF2 key and wraps it in a JSON envelope. restore reverses these steps
 * and checks the format, the schema and the credential links. It seals the credentials again, then
 * replaces all table contents in one transaction and zeroes plaintext buffers in finally blocks.
 */
package com.solmevio.optionswheelhouse.security

import android.database.Cursor
import android.util.Base64
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import com.solmevio.optionswheelhouse.db.AppDatabase
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class PortableBackup(
    private val database: AppDatabase,
    private val vault: VaultManager,
) {
    private val json = Json
    private val random = SecureRandom()
    /**
     * restore inserts in this order and deletes in reverse order. A backup must contain every name
     * listed here; any extra tables in the backup are ignored.
     */
    private val tables = listOf(
        "accounts",
        "symbol_lists",
        "schedules",
        "scanner_schedules",
        "strategy_runs",
        "monitor_passes",
        "position_monitor_state",
        "trade_activity_snapshots",
        "premium_ledger",
    )

    suspend fun export(passphrase: CharArray): ByteArray = withContext(Dispatchers.IO) {
        // The passphrase is only counted here; its strength comes from the PBKDF2 work in key.
        require(passphrase.size >= 12) { "Use a passphrase of at least 12 characters." }
        val db = database.openHelper.readableDatabase
        // Reading every table inside one transaction gives a consistent snapshot across tables.
        val content = database.withTransaction { buildContent(db) }
        try {
            encrypt(content, passphrase).also {
                // This limit matches the upper bound that decrypt accepts, so an oversized backup
                // fails here and not later at restore time.
                require(it.size <= 20_000_000) { "Backup exceeds the supported size." }
            }
        } finally {
            // The clear JSON still holds decrypted credentials, so it is wiped even when
            // encryption throws.
            content.fill(0)
        }
    }

    /**
     * Returns the number of accounts restored. All validation and credential sealing finish before
     * the database is touched, so a bad backup leaves existing data unchanged.
     */
    suspend fun restore(envelope: ByteArray, passphrase: CharArray): Int = withContext(Dispatchers.IO) {
        val clear = decrypt(envelope, passphrase)
        try {
            val root = json.parseToJsonElement(String(clear, Charsets.UTF_8)).jsonObject
            require(
                root["format"]?.jsonPrimitive?.content == "options-wheelhouse-android-data" &&
                    root["version"]?.jsonPrimitive?.int == 1,
            ) { "Unsupported backup format." }
            val tableObject = root.getValue("tables").jsonObject
            // containsAll accepts extra keys; only the names in tables are ever read.
            require(tableObject.keys.containsAll(tables)) { "Backup tables are incomplete." }

            val db = database.openHelper.writableDatabase
            val columnsByTable = tables.associateWith { table ->
                db.query("PRAGMA table_info($table)").use { cursor ->
                    buildSet { while (cursor.moveToNext()) add(cursor.getString(1)) }
                }
            }
            // Each row's key set must equal the live column set exactly. A missing or extra column
            // rejects the whole backup, while an empty array simply leaves that table empty.
            val rowsByTable = tables.associateWith { table ->
                tableObject.getValue(table).jsonArray.map { row ->
                    row.jsonObject.also { values ->
                        require(values.keys == columnsByTable.getValue(table)) {
                            "Backup schema does not match this app."
                        }
                    }
                }
            }
            val accountIds = rowsByTable.getValue("accounts")
                .map { it.getValue("id").jsonPrimitive.content }
                .toSet()
            // Every credential must belong to an account in the backup's accounts rows, so no
            // vault entry can point at a missing account.
            val credentials = root.getValue("credentials").jsonArray.map { record ->
                val body = record.jsonObject
                val accountId = body.getValue("accountId").jsonPrimitive.content
                require(accountId in accountIds) { "Backup contains credentials without an account." }
                accountId to json.decodeFromJsonElement(
                    BrokerCredentials.serializer(),
                    body.getValue("value"),
                )
            }
            // If two records share an accountId, the set is smaller than the list, and the backup
            // is rejected.
            require(credentials.map { it.first }.toSet().size == credentials.size) {
                "Duplicate credentials in backup."
            }
            // Credentials are sealed again by the vault, so the stored form depends on this
            // device's vault and not on the exporting one.
            val sealedCredentials = credentials.map { (accountId, value) ->
                accountId to vault.sealCredentials(value)
            }

            database.withTransaction {
                // Deleting in reverse list order empties later tables before the earlier ones they
                // follow.
                tables.asReversed().forEach { table -> db.execSQL("DELETE FROM $table") }
                // Vault entries are cleared as well, so credentials for accounts that are not in
                // the backup are removed.
                db.execSQL("DELETE FROM vault_entries")
                tables.forEach { table ->
                    rowsByTable.getValue(table).forEach { row ->
                        val columns = row.keys.toList()
                        val values = columns.map { column ->
                            // Restored schedules always start disabled.
                            if (column == "enabled" && table in setOf("schedules", "scanner_schedules")) 0
                            else sqliteValue(row.getValue(column))
                        }
                        // Column names are spliced into the SQL text, but the row check above
                        // makes them equal to live column names. Values are bound as arguments.
                        db.execSQL(
                            "INSERT INTO $table (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})",
                            values.toTypedArray(),
                        )
                    }
                }
                sealedCredentials.forEach { (accountId, sealed) ->
                    db.execSQL(
                        "INSERT INTO vault_entries(accountId, iv, tag, ciphertext) VALUES (?, ?, ?, ?)",
                        arrayOf(accountId, sealed.iv, sealed.tag, sealed.ciphertext),
                    )
                }
            }
            // Asks Room to check for changed tables so that observers reload the restored data.
            database.invalidationTracker.refreshAsync()
            accountIds.size
        } finally {
            // The decrypted JSON contains plain credentials and is wiped on success or failure.
            clear.fill(0)
        }
    }

    private fun buildContent(db: SupportSQLiteDatabase): ByteArray {
        val root = buildJsonObject {
            put("format", "options-wheelhouse-android-data")
            put("version", 1)
            // Each table is read with SELECT *, so the exported keys are exactly that table's
            // columns, which is what restore later compares.
            put("tables", buildJsonObject { tables.forEach { table -> put(table, readRows(db.query("SELECT * FROM $table"))) } })
            put("credentials", buildJsonArray {
                db.query("SELECT accountId, iv, tag, ciphertext FROM vault_entries").use { cursor ->
                    while (cursor.moveToNext()) {
                        // Each sealed vault entry is opened, so the credential is written in plain
                        // form and is protected only by the outer encryption.
                        val credential = vault.openCredentials(
                            VaultManager.SealedData(cursor.getString(1), cursor.getString(2), cursor.getString(3)),
                        )
                        add(buildJsonObject {
                            put("accountId", cursor.getString(0))
                            put("value", json.encodeToJsonElement(BrokerCredentials.serializer(), credential))
                        })
                    }
                }
            })
        }
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * The cursor is closed by use. A BLOB column falls to the else branch and aborts the export.
     */
    private fun readRows(cursor: Cursor): JsonArray {
        return buildJsonArray {
            cursor.use { source ->
                while (source.moveToNext()) {
                    add(buildJsonObject {
                        for (index in 0 until source.columnCount) {
                            // An INTEGER 5 is written as JSON 5, a FLOAT 2.5 as 2.5, and NULL as
                            // null. This is the typing that sqliteValue later reads back.
                            put(source.getColumnName(index), when (source.getType(index)) {
                                Cursor.FIELD_TYPE_NULL -> JsonNull
                                Cursor.FIELD_TYPE_INTEGER -> JsonPrimitive(source.getLong(index))
                                Cursor.FIELD_TYPE_FLOAT -> JsonPrimitive(source.getDouble(index))
                                Cursor.FIELD_TYPE_STRING -> JsonPrimitive(source.getString(index))
                                else -> error("Unsupported backup column type.")
                            })
                        }
                    })
                }
            }
        }
    }

    /**
     * JSON does not keep SQLite's number types, so the text decides the type. For example, "42"
     * gives Long 42, "2.5" gives Double 2.5, "1e3" gives Double 1000.0, and a quoted string stays
     * a String.
     */
    private fun sqliteValue(value: JsonElement): Any? = when {
        value == JsonNull -> null
        value !is JsonPrimitive -> error("Invalid backup value.")
        value.isString -> value.content
        value.content.contains('.') || value.content.contains('e', ignoreCase = true) -> value.double
        else -> value.long
    }

    /**
     * Derives a 256-bit-length output only as far as Pbkdf2Sha256 returns it. The raw derived
     * bytes are zeroed after the key spec is built.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun key(passphrase: CharArray, salt: ByteArray): SecretKeySpec =
        Pbkdf2Sha256.derive(passphrase, salt, 310_000).let {
            try {
                SecretKeySpec(it, "AES")
            } finally {
                it.fill(0)
            }
        }

    private fun encrypt(clear: ByteArray, passphrase: CharArray): ByteArray {
        // A new random salt and nonce are made for each export, so the same passphrase never
        // reuses a key and nonce pair.
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, nonce))
            // The fixed label is authenticated but not stored. Decryption with a different label
            // fails the GCM check.
            updateAAD("OWH-ANDROID-BACKUP-1".toByteArray(Charsets.UTF_8))
        }
        val envelope = buildJsonObject {
            put("format", "options-wheelhouse-android-encrypted")
            put("version", 1)
            put("kdf", "PBKDF2-HMAC-SHA256")
            put("iterations", 310_000)
            put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
            // With a 128-bit tag, doFinal appends the 16-byte tag to the ciphertext. That is why
            // decrypt requires at least 16 bytes.
            put("ciphertext", Base64.encodeToString(cipher.doFinal(clear), Base64.NO_WRAP))
        }
        return envelope.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Accepts only the exact parameters that encrypt writes. A wrong passphrase, a changed field
     * or a changed label makes doFinal throw instead of returning data.
     */
    private fun decrypt(envelope: ByteArray, passphrase: CharArray): ByteArray {
        // The lower bound of 100 bytes rejects inputs too short to hold the envelope's fixed
        // fields before any parsing or key work begins.
        require(envelope.size in 100..20_000_000) { "Backup size is invalid." }
        val root = json.parseToJsonElement(String(envelope, Charsets.UTF_8)).jsonObject
        require(
            root["format"]?.jsonPrimitive?.content == "options-wheelhouse-android-encrypted" &&
                root["version"]?.jsonPrimitive?.int == 1 &&
                root["kdf"]?.jsonPrimitive?.content == "PBKDF2-HMAC-SHA256" &&
                root["iterations"]?.jsonPrimitive?.int == 310_000,
        ) { "Unsupported encrypted backup." }
        val salt = Base64.decode(root.getValue("salt").jsonPrimitive.content, Base64.NO_WRAP)
        val nonce = Base64.decode(root.getValue("nonce").jsonPrimitive.content, Base64.NO_WRAP)
        val ciphertext = Base64.decode(root.getValue("ciphertext").jsonPrimitive.content, Base64.NO_WRAP)
        // Lengths are checked before the 310,000-iteration derivation runs, so malformed envelopes
        // fail cheaply.
        require(salt.size == 16 && nonce.size == 12 && ciphertext.size >= 16) { "Backup encryption parameters are invalid." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(passphrase, salt), GCMParameterSpec(128, nonce))
            updateAAD("OWH-ANDROID-BACKUP-1".toByteArray(Charsets.UTF_8))
        }
        return cipher.doFinal(ciphertext)
    }
}
