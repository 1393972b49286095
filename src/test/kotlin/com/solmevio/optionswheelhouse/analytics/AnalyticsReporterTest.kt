/*
 * Checks the consent gate of analyticsReporter against the service it reports to. Without consent,
 * reportNow sends nothing and sets no lastReportedAt. With consent, it sends exactly one report
 * carrying the device public key, per-environment account counts and the licence flag. After
 * consent is withdrawn, nothing more is sent.
 */
package com.solmevio.optionswheelhouse.analytics

import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.db.AccountEntity
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(DeviceRunner::class)
class AnalyticsReporterTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()

    @Test
    fun withConsentOneSignedReportIsSentAndWithoutItNothing() = runBlocking<Unit> {
        val reporter = app.analyticsReporter
        // The service lives in the companion and is shared by every test in the class, so counts
        // are taken relative to before.
        val before = service.reports.size
        reporter.reportNow()
        assertEquals(before, service.reports.size)
        assertNull(reporter.state.value.lastReportedAt)

        // One paper and one live account, so the report's accounts object must count one of each
        // environment.
        app.database.accountDao().insert(AccountEntity("a1", "Paper", "Alpaca", "alpaca-paper", "paper", "****0001", "2026-12-01T00:00:00Z", "2026-12-01T00:00:00Z", true, 1))
        app.database.accountDao().insert(AccountEntity("a2", "Live", "Alpaca", "alpaca-live", "live", "****0002", "2026-12-01T00:00:00Z", "2026-12-01T00:00:00Z", true, 1))
        reporter.setConsent(true)
        reporter.reportNow()

        // The stand-in keeps only reports whose signature verified against the payload's key.
        val report = service.reports.drop(before).single().request
        // The public key from licenseManager's device signature must match the key sent with the
        // report.
        assertEquals(app.licenseManager.signDevicePayload("").publicKey, report.getValue("devicePublicKey").jsonPrimitive.content)
        assertEquals(buildJsonObject { put("paper", 1); put("live", 1) }, report["accounts"])
        // No licence is installed in this setup, so the flag is reported as "false".
        assertEquals("false", report.getValue("licenseInstalled").jsonPrimitive.content)
        assertNotNull(reporter.state.value.lastReportedAt)
        assertNull(reporter.state.value.lastError)

        reporter.setConsent(false)
        reporter.reportNow()
        // The count stays at the single consented report, so withdrawing consent stopped further
        // sends.
        assertEquals(before + 1, service.reports.size)
    }

    companion object {
        private val service = ServiceStandIn(File("stubs/data/app-update.json"))

        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), service)
    }
}
