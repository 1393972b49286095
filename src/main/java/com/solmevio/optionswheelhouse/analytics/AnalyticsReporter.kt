/*
 * Builds an opt-in usage report from the local account and strategy-run tables, signs it with the
 * device key from LicenseManager, and posts it through AnalyticsApi. SharedPreferences holds the
 * consent flag, a persistent random analytics id, the last success time and the last error
 * message. State mirrors those three display values and is re-read after setConsent and after each
 * reportNow attempt. Without consent reportNow returns before touching any of this.
 */
package com.solmevio.optionswheelhouse.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.solmevio.optionswheelhouse.api.AnalyticsApi
import com.solmevio.optionswheelhouse.api.SignedAnalyticsReport
import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AnalyticsReporter(
    context: Context,
    private val database: AppDatabase,
    private val licenseManager: LicenseManager,
    private val api: AnalyticsApi
) {
    data class State(
        val consent: Boolean,
        val lastReportedAt: String?,
        val lastError: String?
    )

    private val preferences: SharedPreferences = context.getSharedPreferences("community_analytics", Context.MODE_PRIVATE)
    /**
     * Falls back to "unknown" when the package lookup throws or when versionName is null or blank.
     */
    private val appVersion = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }.getOrDefault("unknown").ifBlank { "unknown" }
    /**
     * Declared after preferences on purpose: readState runs during construction and needs
     * preferences already initialized.
     */
    private val _state = MutableStateFlow(readState())
    val state: StateFlow<State> = _state

    fun setConsent(enabled: Boolean) {
        preferences.edit().putBoolean("consent", enabled).apply()
        _state.value = readState()
    }

    suspend fun reportNow() {
        if (!preferences.getBoolean("consent", false)) return
        // The id is created once and saved before the report is attempted, so it stays the same
        // even if this attempt fails.
        val analyticsId = preferences.getString("analytics_id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("analytics_id", it).apply()
        }
        try {
            val accounts = database.accountDao().getAll()
            val runs = database.strategyRunDao().getAll()
            // Any environment value other than "live" is treated as paper.
            val accountEnvironment = accounts.associate { it.id to if (it.environment == "live") "live" else "paper" }
            val licenseState = licenseManager.getLicenseState()
            // Signing an empty payload is only used to obtain the device public key.
            val publicKey = licenseManager.signDevicePayload("").publicKey
            val payload = buildJsonObject {
                put("schemaVersion", 1)
                put("analyticsId", analyticsId)
                put("reportedAt", Instant.now().toString())
                put("appVersion", appVersion)
                putJsonObject("os") {
                    put("platform", "android")
                    // Keeps only the text before the first dot, so "13.0" becomes "13" and "14"
                    // stays "14".
                    put("releaseMajor", Build.VERSION.RELEASE.substringBefore('.'))
                    put("arch", Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown")
                }
                putJsonObject("accounts") {
                    put("paper", accounts.count { it.environment != "live" })
                    put("live", accounts.count { it.environment == "live" })
                }
                putJsonObject("automations") {
                    // Only runs with status success or partial are counted; a run whose accountId
                    // is missing from accounts gets null here and so falls into paper.
                    put("paper", runs.count { it.status in listOf("success", "partial") && accountEnvironment[it.accountId] != "live" })
                    put("live", runs.count { it.status in listOf("success", "partial") && accountEnvironment[it.accountId] == "live" })
                }
                putJsonObject("premiumCents") {
                    // Counts runs of every status, with a null premium adding 0; each run is
                    // converted to cents separately and truncated toward zero, so 1.239 becomes
                    // 123.
                    put("paper", runs.filter { accountEnvironment[it.accountId] != "live" }.sumOf { run -> ((run.netPremium ?: 0.0) * 100).toLong() })
                    put("live", runs.filter { accountEnvironment[it.accountId] == "live" }.sumOf { run -> ((run.netPremium ?: 0.0) * 100).toLong() })
                }
                put("licenseInstalled", licenseState.payload != null)
                put("activated", licenseState.isValid)
                put("devicePublicKey", publicKey)
            }
            // The signature covers the payload's serialized string, and the payload is sent as a
            // JSON object next to it.
            val signature = licenseManager.signDevicePayload(payload.toString())
            api.report(SignedAnalyticsReport(payload, signature.signature))
            // A success also clears any earlier error.
            preferences.edit().putString("last_reported_at", Instant.now().toString()).remove("last_error").apply()
        } catch (error: Exception) {
            // Cancellation is rethrown. Any other failure is kept for display rather than
            // rethrown, and the last success time is kept.
            if (error is CancellationException) throw error
            preferences.edit().putString("last_error", error.message ?: "Report failed").apply()
        }
        // Reached after success or a non-cancellation failure; a cancelled report leaves the state
        // unchanged.
        _state.value = readState()
    }

    private fun readState() = State(
        consent = preferences.getBoolean("consent", false),
        lastReportedAt = preferences.getString("last_reported_at", null),
        lastError = preferences.getString("last_error", null)
    )
}
