package com.solmevio.optionswheelhouse.ui.store

import com.solmevio.optionswheelhouse.licensing.LicenseManager
import com.solmevio.optionswheelhouse.licensing.ProductRegistry

/**
 * UI state for the Store/Licensing screen.
 *
 * Represents the loading state, error state, or loaded state with license information.
 *
 * @see StoreViewModel
 */
sealed class StoreUiState {
    /**
     * Loading state while fetching license data.
     */
    object Loading : StoreUiState()

    /**
     * Success state with loaded license data.
     *
     * @property licenseValid Whether the current license is valid
     * @property licenseError Error message if the license is invalid, null otherwise
     * @property entitlements Entitlements based on the current license
     * @property products List of available products from the registry (excluding internal products)
     */
    data class Success(
        val licenseValid: Boolean,
        val licenseError: String?,
        val entitlements: LicenseManager.Entitlements,
        val products: List<ProductRegistry.Product>
    ) : StoreUiState()

    /**
     * Error state when loading or importing a license fails.
     *
     * @property message Error message describing what went wrong
     */
    data class Error(val message: String) : StoreUiState()
}
