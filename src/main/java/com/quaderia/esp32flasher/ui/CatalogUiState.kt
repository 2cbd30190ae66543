/*
 * Holds one immutable snapshot of the firmware catalog screen: the loading flag, the product-group
 * and offset filters, the search text, the loaded firmware list, the chosen item, and optional
 * error and status messages.
 */
package com.quaderia.esp32flasher.ui

import com.quaderia.esp32flasher.data.model.FirmwareItem

/**
 * Both filters start at "ALL" and the search text starts empty, while the selection and both
 * messages stay null until set; productGroups defaults to seven fixed names.
 */
data class CatalogUiState(
    val isLoading: Boolean = false,
    val productGroups: List<String> = listOf(
        "AIRPLUS_FIRMWARE",
        "SET ADDRESS RS485",
        "SMART TRUCK",
        "RURAL ROAD",
        "BLUETOOTH MESH",
        "PAZZYPAY",
        "TASMOTA"
    ),
    val selectedProductGroup: String = "ALL",
    val selectedOffsetFilter: String = "ALL",
    val searchQuery: String = "",
    val firmwares: List<FirmwareItem> = emptyList(),
    val selectedFirmware: FirmwareItem? = null,
    val errorMessage: String? = null,
    val statusMessage: String? = null
)
