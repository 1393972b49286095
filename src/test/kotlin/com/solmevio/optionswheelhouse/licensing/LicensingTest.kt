/*
 * Checks that LicenseManager grants nothing for a licence that fails verification, whether it
 * arrives through importLicense or as a row written straight into the licence table. In both cases
 * the entitlements must stay the free set. Imports come back as a Result whose failure message is
 * compared, and the stored state and entitlements are then read from the same manager.
 */
package com.solmevio.optionswheelhouse.licensing

import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.LicenseEntity
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class LicensingTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    /** A licence document whose signature is not the maker's (64 zero bytes). */
    private val unverifiedLicence =
        """{"payload":{"licenseId":"owner","products":["strategy:iron-condors"],"owner":true},"signature":"${Base64.getEncoder().encodeToString(ByteArray(64))}"}"""

    @Test
    fun importingAnUnverifiedOrMalformedLicenceIsRefusedAndStoresNothing() = runBlocking<Unit> {
        // The refusal is returned, not thrown, and exceptionOrNull carries its message.
        val refused = app.licenseManager.importLicense(unverifiedLicence)
        assertEquals("License signature is invalid.", refused.exceptionOrNull()?.message)
        // A payload that is a string rather than an object also fails to import.
        assertTrue(app.licenseManager.importLicense("""{"payload":"not an object"}""").isFailure)
        assertNull(app.database.licenseDao().getLicense())
        // LicenseState(null, false): after a refused import there is no stored error and nothing
        // is valid.
        assertEquals(LicenseManager.LicenseState(null, false), app.licenseManager.getLicenseState())
    }

    @Test
    fun unlicensedEntitlementsAreTheFreeProducts() = runBlocking<Unit> {
        // Only the two products listed here are licensed, and iron-condors is not among them.
        val free = LicenseManager.Entitlements(false, listOf("strategy:wheel", "scan:most-active"), 13, listOf(30, 60))
        assertEquals(free, app.licenseManager.getEntitlements())
        assertTrue(app.licenseManager.isLicensed("strategy:wheel"))
        assertTrue(app.licenseManager.isLicensed("scan:most-active"))
        assertFalse(app.licenseManager.isLicensed("strategy:iron-condors"))

        // A licence row put in the database by hand (no import) still has to verify: an owner
        // claim with a bad signature unlocks nothing.
        app.database.licenseDao().insert(LicenseEntity(licenseJson = unverifiedLicence, deviceId = "d", devicePublicKey = "", devicePrivateKeyIv = "", devicePrivateKeyTag = "", devicePrivateKeyCiphertext = ""))
        // Reading the state from the stored row runs verification, and its message becomes the
        // state's error.
        val state = app.licenseManager.getLicenseState()
        assertEquals("License signature is invalid.", state.error)
        assertFalse(state.isValid)
        // The payload's owner flag and iron-condors product unlock nothing: entitlements equal the
        // free set, and hasModule agrees with isLicensed.
        assertEquals(free, app.licenseManager.getEntitlements())
        assertFalse(app.licenseManager.isLicensed("strategy:iron-condors"))
        assertFalse(app.licenseManager.getEntitlements().hasModule("strategy:iron-condors"))
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
