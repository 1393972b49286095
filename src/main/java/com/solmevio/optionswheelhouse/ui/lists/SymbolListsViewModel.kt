/*
 * Holds the symbol-lists screen state and rebuilds it from the database after each change.
 * Creating the view model starts a load. saveList and deleteList each write through the DAO and
 * then call loadLists, so collectors of uiState see Loading followed by Success or Error. A load
 * reads all lists and all accounts, keeping only each account's id and name. The nested Factory
 * builds the view model from the two DAOs.
 */
package com.solmevio.optionswheelhouse.ui.lists

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.solmevio.optionswheelhouse.db.AccountDao
import com.solmevio.optionswheelhouse.db.SymbolListDao
import com.solmevio.optionswheelhouse.db.SymbolListEntity

import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SymbolListsViewModel(
    private val symbolListDao: SymbolListDao,
    private val accountDao: AccountDao,
) : ViewModel() {

    private val _uiState = MutableStateFlow<SymbolListsUiState>(SymbolListsUiState.Loading)
    val uiState: StateFlow<SymbolListsUiState> = _uiState

    init {
        loadLists()
    }

    fun loadLists() {
        viewModelScope.launch {
            _uiState.value = SymbolListsUiState.Loading
            try {
                val lists = symbolListDao.getAll()
                val accounts = accountDao.getAll()
                // If two accounts share an id, associate keeps the name of the last one.
                val accountNames = accounts.associate { it.id to it.name }
                _uiState.value = SymbolListsUiState.Success(lists, accountNames)
            } catch (e: Exception) {
                // An exception with no message still yields an Error state with a fixed text.
                _uiState.value = SymbolListsUiState.Error(e.message ?: "Unknown error")
            }
        }
    }

    fun saveList(name: String, symbols: List<String>) {
        viewModelScope.launch {
            val list = SymbolListEntity(
                id = UUID.randomUUID().toString(),
                name = name,
                symbols = symbols,
                isSystem = false
            )
            symbolListDao.insert(list)
            loadLists()
        }
    }

    fun deleteList(list: SymbolListEntity) {
        viewModelScope.launch {
            symbolListDao.delete(list)
            loadLists()
        }
    }

    class Factory(
        private val symbolListDao: SymbolListDao,
        private val accountDao: AccountDao,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast is unchecked: whatever class is requested, this Factory returns a
            // SymbolListsViewModel.
            return SymbolListsViewModel(symbolListDao, accountDao) as T
        }
    }
}
