/*
 * Holds license status and import progress as state flows for a settings screen. Construction
 * triggers a license refresh, so licenseState shows an empty placeholder until licenseManager
 * reports. Import takes one request at a time, guarded by the importing flag, then re-reads the
 * license state and publishes a result message. Activation decodes the stored license JSON and
 * passes it to licenseManager.
 */
package com.solmevio.optionswheelhouse.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.solmevio.optionswheelhouse.db.AppDatabase
import com.solmevio.optionswheelhouse.licensing.LicenseManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class SettingsViewModel(
    private val licenseManager: LicenseManager,
    private val database: AppDatabase
) : ViewModel() {

    /**
     * This placeholder stays until the refresh launched from init completes.
     */
    private val _licenseState = MutableStateFlow(LicenseManager.LicenseState(null, false))
    val licenseState: StateFlow<LicenseManager.LicenseState> = _licenseState

    private val _importing = MutableStateFlow(false)
    val importing: StateFlow<Boolean> = _importing

    private val _importMessage = MutableStateFlow<String?>(null)
    val importMessage: StateFlow<String?> = _importMessage

    init {
        refreshLicense()
    }

    fun refreshLicense() {
        viewModelScope.launch {
            _licenseState.value = licenseManager.getLicenseState()
        }
    }

    fun importLicense(licenseJson: String) {
        // A call made while an import is still running returns without effect.
        if (_importing.value) {
            return
        }
        _importing.value = true
        _importMessage.value = null
        viewModelScope.launch {
            try {
                val result = licenseManager.importLicense(licenseJson)
                _licenseState.value = licenseManager.getLicenseState()
                _importMessage.value = if (result.isSuccess) {
                    "License imported and activated."
                } else {
                    result.exceptionOrNull()?.message ?: "Import failed"
                }
            } finally {
                // This runs in finally, so the flag clears even if importLicense or
                // getLicenseState throws. Otherwise every later import would be rejected.
                _importing.value = false
            }
        }
    }

    fun activateLicense(deviceName: String) {
        viewModelScope.launch {
            // With no stored license there is nothing to activate, so the coroutine ends and the
            // state is left unchanged.
            val entity = database.licenseDao().getLicense() ?: return@launch
            val document = Json.decodeFromString(
                LicenseManager.LicenseDocument.serializer(),
                entity.licenseJson
            )
            _licenseState.value = licenseManager.activate(document, deviceName)
        }
    }

    class Factory(
        private val licenseManager: LicenseManager,
        private val database: AppDatabase
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SettingsViewModel(licenseManager, database) as T
        }
    }
}
