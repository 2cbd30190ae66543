/*
 * Records a picked local file's Uri, name, byte size and hex offset string, which defaults to
 * 0x10000.
 */
package com.quaderia.esp32flasher.ui

import android.net.Uri

data class LocalFileSelection(
    val uri: Uri,
    val fileName: String,
    val sizeBytes: Long,
    val offsetHex: String = "0x10000"
)
