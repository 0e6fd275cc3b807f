package com.oblaro.controltarjetas.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.net.URL

object UpdateManager {

    /**
     * Descarga el APK en la carpeta que comparte res/xml/file_paths.xml y abre el instalador con
     * su URI del FileProvider.
     */
    fun descargarEInstalar(context: Context, url: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val apk = File(File(context.cacheDir, "actualizaciones").apply { mkdirs() }, "actualizacion.apk")
                URL(url).openStream().use { entrada -> apk.outputStream().use { entrada.copyTo(it) } }
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                withContext(Dispatchers.Main) { context.startActivity(intent) }
            } catch (e: IOException) {
                // Sin descarga no hay instalación; el aviso sigue en pantalla para intentarlo de nuevo.
            }
        }
    }
}
