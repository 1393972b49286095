/*
 * Models the symbol-lists screen as loading, an error message, or the loaded lists with a map from
 * account id to account name.
 */
package com.solmevio.optionswheelhouse.ui.lists

import com.solmevio.optionswheelhouse.db.SymbolListEntity

sealed class SymbolListsUiState {
    object Loading : SymbolListsUiState()
    data class Success(
        val lists: List<SymbolListEntity>,
        val accountNames: Map<String, String> // accountId -> name
    ) : SymbolListsUiState()
    data class Error(val message: String) : SymbolListsUiState()
}
