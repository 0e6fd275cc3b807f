/*
 * Tests the new-version notice and the APK download under Robolectric, against a local HttpServer
 * bound at the host and port of the url_version setting. The server answers every path from the
 * archivos map and counts requests. Each test first sets what the version and APK paths return,
 * then launches MainActivity. After each test the server stops and the database is reset.
 */
package com.oblaro.controltarjetas

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
    /**
     * Empty, because ActivityScenario launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val contexto = ApplicationProvider.getApplicationContext<Context>()
    private val version = URL(contexto.getString(R.string.url_version))
    /**
     * Maps a request path to its response body; a test must fill in each path it expects to be
     * fetched.
     */
    private val archivos = mutableMapOf<String, ByteArray>()
    /**
     * Atomic because the handler runs on the server's threads while the test reads the count.
     */
    private val peticiones = AtomicInteger()

    /** A server on this machine, at the host and port of the url_version setting. */
    private val servidor = HttpServer.create(InetSocketAddress(version.host, version.port), 0).apply {
        createContext("/") { intercambio ->
            peticiones.incrementAndGet()
            // getValue throws for any path not in archivos.
            val cuerpo = archivos.getValue(intercambio.requestURI.path)
            // Sends status 200 with the exact length, then the bytes.
            intercambio.sendResponseHeaders(200, cuerpo.size.toLong())
            intercambio.responseBody.use { it.write(cuerpo) }
        }
        // Started at construction, before any test launches the activity.
        start()
    }

    @After fun limpiar() { servidor.stop(0); reiniciarBase() }

    /**
     * True when any node with the notice text exists.
     */
    private fun aviso() = compose.onAllNodesWithText("¡Nueva versión disponible!").fetchSemanticsNodes().isNotEmpty()

    /**
     * Three launches: a different published version shows the notice, the app's own version keeps
     * it hidden, and an unreachable server keeps it hidden too.
     */
    @Test
    fun avisoSoloSiLaVersionPublicadaEsOtra() {
        archivos[version.path] = "9.9\n".toByteArray()
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitUntil(5000) { aviso() } }

        // Publishing the installed versionName makes the comparison equal.
        archivos[version.path] = contexto.packageManager.getPackageInfo(contexto.packageName, 0).versionName!!.toByteArray()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The second request is this launch's check; the short sleep and the idle wait let the
            // result reach the screen before the assertion.
            compose.waitUntil(5000) { peticiones.get() == 2 }
            Thread.sleep(500)
            compose.waitForIdle()
            assertTrue(!aviso())
        }

        // With the server down the request fails, the error is caught, and the flag stays false.
        servidor.stop(0)
        ActivityScenario.launch(MainActivity::class.java).use {
            // There is no request to count here, so a fixed wait is used.
            Thread.sleep(1000)
            compose.waitForIdle()
            assertTrue(!aviso())
        }
    }

    /**
     * The download must write the served bytes to a file, and the install intent must point at
     * them.
     */
    @Test
    fun descargarBajaElApkYAbreElInstalador() {
        // The bytes repeat every 251 values, so a truncated or shifted copy fails the byte
        // comparison.
        val apk = ByteArray(200_000) { (it % 251).toByte() }
        archivos[version.path] = "9.9".toByteArray()
        archivos[URL(contexto.getString(R.string.url_apk)).path] = apk
        ActivityScenario.launch(MainActivity::class.java).use { escenario ->
            compose.waitUntil(5000) { aviso() }
            compose.onNodeWithText("Descargar").performClick()
            lateinit var actividad: MainActivity
            escenario.onActivity { actividad = it }
            // Started after MainActivity's request for the notification permission.
            compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(actividad).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            // nextStartedActivity removes the intent that peek only looked at.
            val instalar = shadowOf(actividad).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, instalar.action)
            assertEquals("application/vnd.android.package-archive", instalar.type)
            // The authority is the package name plus ".fileprovider", as UpdateManager builds it.
            assertEquals("com.oblaro.controltarjetas.fileprovider", instalar.data!!.authority)
            assertTrue(instalar.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reading the URI back through the content resolver proves that the file behind the
            // FileProvider holds exactly the served bytes.
            assertArrayEquals(apk, contexto.contentResolver.openInputStream(instalar.data!!)!!.use { it.readBytes() })
        }
    }
}
