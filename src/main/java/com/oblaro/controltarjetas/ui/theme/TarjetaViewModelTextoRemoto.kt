/*
 * Downloads the text at a given URL and returns it trimmed.
 */
package com.oblaro.controltarjetas.ui.theme

import java.net.URL

suspend fun textoRemoto(urlVersion: String): String {
    val url = URL(urlVersion)

    // Surrounding whitespace, such as a trailing newline, is removed.
    return url.readBytes().toString(Charsets.UTF_8).trim()
}
