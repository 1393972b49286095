/*
 * Defines the license_info row; id defaults to 0, the only key getLicense reads, and
 * activationJson is the only nullable column.
 */
package com.solmevio.optionswheelhouse.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "license_info")
data class LicenseEntity(
    @PrimaryKey val id: Int = 0,
    val licenseJson: String,
    val activationJson: String? = null,
    val deviceId: String,
    val devicePublicKey: String,
    // Encrypted device private key fields
    val devicePrivateKeyIv: String,
    val devicePrivateKeyTag: String,
    val devicePrivateKeyCiphertext: String
)
