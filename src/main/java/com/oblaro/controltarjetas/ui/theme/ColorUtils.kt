/*
 * Maps colour strings and day counts to Compose colours; any string that fails to parse falls back
 * to GreenPasto.
 */
package com.oblaro.controltarjetas.ui.theme

import androidx.compose.ui.graphics.Color

fun String.toColor(): Color {
    return try {
        Color(android.graphics.Color.parseColor(this))
    } catch (e: Exception) {
        GreenPasto    }
}
/**
 * The first matching branch wins, so 2 days gives orange and 0 or negative counts give red.
 */
fun colorUrgencia(dias: Int) = when {
    dias <= 1 -> Color(0xFFFF3B30)   // rojo
    dias <= 3 -> Color(0xFFFF9500)   // naranja
    dias <= 7 -> Color(0xFFFFD60A)   // amarillo
    else      -> Color(0xFF30D158)   // verde
}
