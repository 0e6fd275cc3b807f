/*
 * Builds the app's Material 3 theme. ControlTarjetasTheme picks a colour scheme, then wraps the
 * content in MaterialTheme with the shared Typography. Dynamic wallpaper colours apply only when
 * they are requested and the device runs Android 12 (S) or newer. Otherwise darkTheme chooses
 * between the fixed green dark and light schemes.
 */
package com.oblaro.controltarjetas.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Colour roles not set here keep the darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary          = Color(0xFF81C784),
    secondary        = GreenPastoLight,
    tertiary         = GreenPastoLight,

    background       = Color(0xFF121212),
    onBackground     = Color(0xFFFFFFFF),

    surfaceVariant   = Color(0xFF1B1D1B),
    onSurface        = Color.White,
    onSurfaceVariant = Color(0xFFB0B0B0)
)

private val LightColorScheme = lightColorScheme(
    primary          = GreenPasto,
    onPrimary        = Color.White,
    secondary        = GreenPastoDark,
    tertiary         = GreenPastoLight,

    background       = Color(0xFFFCFFFC),
    onBackground     = Color(0xFF1A1C1E),

    onSurface        = Color(0xFF1A1C1E),
    surfaceVariant   = Color(0xFFF1F8F1),
    onSurfaceVariant = GreenPastoDark
)

/**
 * darkTheme follows the system setting and dynamicColor is false by default, so callers get the
 * green palette unless they opt in.
 */
@Composable
fun ControlTarjetasTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // The SDK check keeps dynamic scheme calls off older devices. With dynamicColor false,
        // only darkTheme decides the scheme.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
