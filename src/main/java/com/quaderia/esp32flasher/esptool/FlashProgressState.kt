package com.quaderia.esp32flasher.esptool

/** Progress and result state of a flash operation. */
data class FlashProgressState(
    val isFlashing: Boolean = false,
    val statusTitle: String = "",
    val statusSubtitle: String = "",
    val overallProgress: Float = 0f,
    val currentPartitionIndex: Int = 0,
    val totalPartitions: Int = 0,
    val detectedChip: String? = null,
    val isSuccess: Boolean = false,
    val errorMessage: String? = null,
)
