/*
 * Immutable snapshot of the flasher settings, whose defaults match the fallbacks
 * SettingsPreferences uses for absent keys.
 */
package com.quaderia.esp32flasher.data.local

data class AppSettings(
    val baseUrl: String = "https://api.flasher.example",
    val flashBaudRate: Int = 460800,
    val monitorBaudRate: Int = 115200,
    val verifyChecksum: Boolean = true,
    val autoResetAfterFlash: Boolean = true
)
