/*
 * Stores the flasher settings in a private SharedPreferences file and publishes them as a
 * StateFlow of AppSettings. The flow starts from loadSettings at construction. Each update method
 * writes one key with apply and then rebuilds the whole snapshot through loadSettings, so
 * collectors always receive a complete AppSettings. Base URLs pass through normalizeBaseUrl both
 * when written and when loaded.
 */
package com.quaderia.esp32flasher.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * This reads prefs, so it must stay below prefs, because property initializers run in
     * declaration order.
     */
    private val _settingsFlow = MutableStateFlow(loadSettings())
    val settingsFlow: StateFlow<AppSettings> = _settingsFlow.asStateFlow()

    private fun loadSettings(): AppSettings {
        val savedUrl = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        // Replace legacy saved URLs with the default one
        val baseUrl = when {
            savedUrl == "http://192.168.10.11:5000" -> DEFAULT_BASE_URL
            savedUrl == "http://api.flasher.example" -> DEFAULT_BASE_URL // force https
            else -> normalizeBaseUrl(savedUrl)
        }
        return AppSettings(
            baseUrl = baseUrl,
            flashBaudRate = prefs.getInt(KEY_FLASH_BAUD, 460800),
            monitorBaudRate = prefs.getInt(KEY_MONITOR_BAUD, 115200),
            verifyChecksum = prefs.getBoolean(KEY_VERIFY_CHECKSUM, true),
            autoResetAfterFlash = prefs.getBoolean(KEY_AUTO_RESET, true)
        )
    }

    fun updateBaseUrl(newUrl: String) {
        val normalized = normalizeBaseUrl(newUrl)
        prefs.edit().putString(KEY_BASE_URL, normalized).apply()
        // apply persists in the background but updates the in-memory map at once, so this reload
        // already sees the new value.
        _settingsFlow.value = loadSettings()
    }

    fun updateFlashBaudRate(baudRate: Int) {
        prefs.edit().putInt(KEY_FLASH_BAUD, baudRate).apply()
        _settingsFlow.value = loadSettings()
    }

    fun updateMonitorBaudRate(baudRate: Int) {
        prefs.edit().putInt(KEY_MONITOR_BAUD, baudRate).apply()
        _settingsFlow.value = loadSettings()
    }

    fun updateVerifyChecksum(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VERIFY_CHECKSUM, enabled).apply()
        _settingsFlow.value = loadSettings()
    }

    fun updateAutoResetAfterFlash(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_RESET, enabled).apply()
        _settingsFlow.value = loadSettings()
    }

    companion object {
        const val PREFS_NAME = "esp32_flasher_prefs"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_FLASH_BAUD = "flash_baud_rate"
        private const val KEY_MONITOR_BAUD = "monitor_baud_rate"
        private const val KEY_VERIFY_CHECKSUM = "verify_checksum"
        private const val KEY_AUTO_RESET = "auto_reset_after_flash"
        const val DEFAULT_BASE_URL = "https://api.flasher.example"

        /**
         * Blank input yields the default, and an existing http or https scheme is kept. Otherwise
         * https is prefixed and trailing slashes are dropped, so a padded myhost with a trailing
         * slash becomes myhost under https with no slash.
         */
        fun normalizeBaseUrl(raw: String): String {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) return DEFAULT_BASE_URL

            val withScheme = if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                trimmed
            } else {
                "https://$trimmed"
            }

            return withScheme.trimEnd('/')
        }
    }
}
