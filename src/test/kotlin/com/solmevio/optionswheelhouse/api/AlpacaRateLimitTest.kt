/*
 * Checks how AlpacaClient handles a broker request budget, using a BrokerStandIn that allows two
 * requests a minute. Two raw HTTP calls made outside the client spend that budget, so the client's
 * first call meets a 429. From then on the client refuses calls itself with
 * AlpacaRateLimitExceededException until the next minute boundary. After the boundary, calls pass
 * until a reply reports nothing remaining, and the trace counts show that refused calls add no
 * entries.
 */
package com.solmevio.optionswheelhouse.api

import androidx.test.core.app.ApplicationProvider
import com.solmevio.optionswheelhouse.OptionsWheelhouseApp
import com.solmevio.optionswheelhouse.stubs.BrokerStandIn
import com.solmevio.optionswheelhouse.stubs.DeviceRunner
import com.solmevio.optionswheelhouse.stubs.ServiceStandIn
import com.solmevio.optionswheelhouse.stubs.StandIns
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException

/**
 * The request budget. The app's limiter is keyed by host, so this broker is addressed as
 * "localhost" and a spent budget never blocks the 127.0.0.1 stand-ins of other tests.
 */
@RunWith(DeviceRunner::class)
class AlpacaRateLimitTest {
    private val app = ApplicationProvider.getApplicationContext<OptionsWheelhouseApp>()
    /**
     * requestsPerMinute = 2 lets the two raw calls below spend the whole budget, so the client's
     * first call is the third in that minute.
     */
    private val broker = BrokerStandIn(File("stubs/data/accounts.json"), File("stubs/data/market.json"), requestsPerMinute = 2)

    @After
    fun stopBroker() = broker.stop()

    @Test
    fun a429OrAnExhaustedBudgetBlocksCallsUntilTheReset() = runBlocking {
        val base = broker.start().replace("127.0.0.1", "localhost")
        // The paper URL carries the v2/ path that the raw calls also use, while the data URL is
        // the bare base.
        System.setProperty("optionswheelhouse.alpaca.paper.url", "${base}v2/")
        System.setProperty("optionswheelhouse.alpaca.data.url", base)
        val client = AlpacaClient(KEY, SECRET, true, File(app.filesDir, "optionable-universe"), OptionDataFeed.get(app))
        // The stand-in's budget is per minute: start early in one.
        if (Instant.now().epochSecond % 60 > 40) Thread.sleep((61 - Instant.now().epochSecond % 60) * 1000)
        // Another client of the account spends the budget, so the app meets a 429.
        repeat(2) {
            // These connections do not go through the client, so its limiter learns of the spent
            // budget only from the 429 reply.
            val connection = URL("${base}v2/clock").openConnection() as HttpURLConnection
            connection.setRequestProperty("APCA-API-KEY-ID", KEY)
            connection.setRequestProperty("APCA-API-SECRET-KEY", SECRET)
            assertEquals(200, connection.responseCode)
        }
        assertEquals(429, (runCatching { client.getClock() }.exceptionOrNull() as HttpException).code())
        // The reset is the next whole minute. At epoch second 1000, 1000 / 60 = 16, plus one is
        // 17, and times 60 gives 1020.
        val reset = (Instant.now().epochSecond / 60 + 1) * 60
        val blocked = runCatching { client.getAccount() }.exceptionOrNull()
        assertTrue(blocked is AlpacaRateLimitExceededException)
        assertTrue(blocked!!.message!!.contains(Instant.ofEpochSecond(reset).toString()))
        assertEquals(1, client.traceSnapshot().size)
        // After the reset calls pass again, until a reply says the budget is spent (remaining 0).
        Thread.sleep(reset * 1000 - System.currentTimeMillis() + 500)
        assertTrue(client.getClock().nextOpen.isNotEmpty())
        assertEquals("ACTIVE", client.getAccount().status)
        assertTrue(runCatching { client.getPositions() }.exceptionOrNull() is AlpacaRateLimitExceededException)
        // One entry from before, plus the two calls that passed, make 3; the refused getPositions
        // adds none.
        assertEquals(3, client.traceSnapshot().size)
    }

    companion object {
        private const val KEY = "PKSTANDIN00000000001"
        private const val SECRET = "standin-paper-secret-0000000000000000001"

        /**
         * Runs once before the tests here: StandIns.pointAppAt directs the app to a BrokerStandIn
         * over stubs/data and a ServiceStandIn over app-update.json.
         */
        @BeforeClass
        @JvmStatic
        fun standIns() = StandIns.pointAppAt(BrokerStandIn(File("stubs/data")), ServiceStandIn(File("stubs/data/app-update.json")))
    }
}
