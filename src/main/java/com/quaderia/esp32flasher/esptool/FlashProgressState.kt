package com.quaderia.esp32flasher.esptool

/** Progress and result state of a flash operation. */
data class FlashProgressState(
    val isFlashing: Boolean = false,
    val stepTitle: String = "",
    val detailMessage: String = "",
    val progressFraction: Float = 0f,
    val currentPartIndex: Int = 0,
    val totalParts: Int = 0,
    val detectedChip: String? = null,
    val isSuccess: Boolean = false,
    val errorMessage: String? = null,
)
