/*
 * Defines a fixed dark Material 3 palette and a composable that applies it to everything it wraps;
 * no light scheme is chosen, so the theme is always dark.
 */
package com.quaderia.esp32flasher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These base colors are public, so screens can use them directly; each is an opaque ARGB value
 * with alpha FF.
 */
val CyberBackground = Color(0xFF0B1120)
val CyberSurface = Color(0xFF111827)
val CyberSurfaceVariant = Color(0xFF1E293B)
val CyberPrimary = Color(0xFF10B981)
val CyberSecondary = Color(0xFF06B6D4)
val CyberTertiary = Color(0xFF8B5CF6)
val CyberError = Color(0xFFEF4444)

/**
 * Roles not set here, such as onTertiary or onError, keep the defaults from darkColorScheme.
 */
private val DarkColorScheme = darkColorScheme(
    primary = CyberPrimary,
    onPrimary = Color(0xFF022C22),
    primaryContainer = Color(0xFF064E3B),
    onPrimaryContainer = Color(0xFFA7F3D0),
    secondary = CyberSecondary,
    onSecondary = Color(0xFF083344),
    secondaryContainer = Color(0xFF164E63),
    onSecondaryContainer = Color(0xFFCFFAFE),
    tertiary = CyberTertiary,
    background = CyberBackground,
    onBackground = Color(0xFFF1F5F9),
    surface = CyberSurface,
    onSurface = Color(0xFFF1F5F9),
    surfaceVariant = CyberSurfaceVariant,
    onSurfaceVariant = Color(0xFF94A3B8),
    error = CyberError,
)

@Composable
fun ESP32UsbFlasherTheme(
    content: @Composable () -> Unit
) {
    // Only colorScheme is overridden here, so typography and shapes stay at MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = DarkColorScheme,
        content = content
    )
}
