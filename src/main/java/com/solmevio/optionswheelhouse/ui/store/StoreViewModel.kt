package com.solmevio.optionswheelhouse.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.licensing.ProductRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the Store/Licensing screen.
 *
 * Manages the display of license information and handles license import operations.
 * Provides access to available products and current entitlements.
 *
 * Key features:
 * - Display current license validity and error messages
 * - Show available products from the registry
 * - Import license files
 * - Monitor license state and entitlements
 *
 * @property licenseManager Manager for license operations
 *
 * @see LicenseManager
 * @see ProductRegistry
 */
class StoreViewModel(
    private val licenseManager: LicenseManager
) : ViewModel() {

    private val _uiState = MutableStateFlow<StoreUiState>(StoreUiState.Loading)

    /**
     * Current UI state for the Store screen.
     *
     * Transitions: Loading → Success/Error → (import) → Refreshed state
     */
    val uiState: StateFlow<StoreUiState> = _uiState

    init {
        // Loading starts on construction, so no caller must trigger the first fetch.
        refresh()
    }

    /**
     * Refreshes the license state and entitlements from LicenseManager.
     *
     * Loads the current license state, the entitlements, and filters
     * the product list to exclude internal products.
     */
    fun refresh() {
        viewModelScope.launch {
            // Every refresh resets to Loading first, so collectors see Loading between the old
            // state and the new one.
            _uiState.value = StoreUiState.Loading
            try {
                val licenseState = licenseManager.getLicenseState()
                val entitlements = licenseManager.getEntitlements()

                val isValid = licenseState.isValid
                val error = licenseState.error
                // Internal products are always excluded, whatever the license state.
                val products = ProductRegistry.products.filter { !it.internal }

                _uiState.value = StoreUiState.Success(
                    licenseValid = isValid,
                    licenseError = error,
                    entitlements = entitlements,
                    products = products
                )
            } catch (e: Exception) {
                // An exception with a null message still yields an Error state, with "Unknown
                // error".
                _uiState.value = StoreUiState.Error(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Imports a license from JSON data.
     *
     * Delegates the import to [LicenseManager.importLicense] and then refreshes
     * the UI state to reflect the new entitlements.
     *
     * @param json The license file content as a JSON string
     *
     * @see LicenseManager.importLicense
     */
    fun importLicense(json: String) {
        viewModelScope.launch {
            val result = licenseManager.importLicense(json)
            if (result.isSuccess) {
                // On success the screen passes through Loading again and ends in a fresh Success
                // built from the new license, not from the import result.
                refresh()
            } else {
                // A failed import replaces any loaded Success with Error. A failure carrying no
                // exception or message falls back to "Import failed".
                _uiState.value = StoreUiState.Error(result.exceptionOrNull()?.message ?: "Import failed")
            }
        }
    }

    /**
     * Factory for creating StoreViewModel with manual dependency injection.
     *
     * @property licenseManager License manager injected into the ViewModel
     */
    class Factory(
        private val licenseManager: LicenseManager
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked because T is erased at runtime.
            return StoreViewModel(licenseManager) as T
        }
    }
}
