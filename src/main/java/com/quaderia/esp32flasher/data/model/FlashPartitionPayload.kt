/*
 * Holds one binary image with its label, flash offset in text and decimal, and optional checksums.
 */
package com.quaderia.esp32flasher.data.model

data class FlashPartitionPayload(
    val label: String,
    val fileName: String,
    val offsetHex: String,
    val offsetDecimal: Int,
    val data: ByteArray,
    val expectedMd5: String = "",
    val expectedSha256: String = ""
)
