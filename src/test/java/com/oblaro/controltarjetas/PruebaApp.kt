/*
 * Shared harness for the UI tests. Each subclass test gets MainActivity under Robolectric on a
 * screen 1600dp tall, plus helpers that read the screen and fill the add form. enBase reaches the
 * Room database through TarjetaDatabase.getDatabase and blocks the test thread until each DAO call
 * returns. Rows can therefore be inserted before the screen is awaited. After every test,
 * reiniciarBase clears the INSTANCE and _instance fields by reflection, so the next test's new
 * application opens its own database and view model factory.
 */
package com.oblaro.controltarjetas

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.oblaro.controltarjetas.data.TarjetaDao
import com.oblaro.controltarjetas.data.TarjetaDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Robolectric gives each test a new application, but these singletons would keep the first test's. */
fun reiniciarBase() = listOf(TarjetaDatabase::class.java to "INSTANCE", ViewModelProvider.AndroidViewModelFactory::class.java to "_instance")
    .forEach { (clase, campo) -> clase.getDeclaredField(campo).apply { isAccessible = true }.set(null, null) }

/**
 * Uses the application context. Which database comes back depends on TarjetaDatabase's INSTANCE,
 * which reiniciarBase clears between tests.
 */
fun dao(): TarjetaDao = TarjetaDatabase.getDatabase(ApplicationProvider.getApplicationContext()).tarjetaDao()

/**
 * runBlocking returns the block's own value, such as the id from insertar, so callers can use it
 * directly.
 */
fun <T> enBase(bloque: suspend TarjetaDao.() -> T): T = runBlocking { dao().bloque() }

/** The app started from MainActivity on a screen tall enough to show every card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
abstract class PruebaApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after every test, including failed ones, so a broken test cannot leave its database to
     * the next.
     */
    @After fun limpiar() = reiniciarBase()

    /**
     * Polls up to 5000 ms for at least one node whose text equals texto exactly, and throws on
     * timeout.
     */
    fun esperarTexto(texto: String) = app.waitUntil(5000) { app.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    /** The cards' names from top to bottom. */
    fun nombresEnPantalla() = app.onAllNodes(hasText("···· ", substring = true)).fetchSemanticsNodes()
        .sortedBy { it.positionInRoot.y }.map { it.config[SemanticsProperties.Text].first().text }

    /** Fills "Nueva tarjeta" from home as a person would; null keeps the form's default. */
    fun agregarTarjeta(banco: String?, alias: String, digitos: String, diaPago: Int? = null) {
        // Opens the add form from home. The form's defaults are bank BBVA and pay day 5.
        app.onNodeWithContentDescription("Añadir Tarjeta").performClick()
        if (banco != null) {
            // The bank picker shows "BBVA" by default. The first node with that text opens it, and
            // the chosen bank is scrolled into view.
            app.onAllNodesWithText("BBVA")[0].performClick()
            app.onNodeWithText(banco).performScrollTo().performClick()
        }
        if (diaPago != null) {
            app.onNodeWithText("Día 5").performClick()
            // "Día N" can match more than one node, and the last match is the option that gets
            // clicked.
            app.onAllNodesWithText("Día $diaPago").onLast().performScrollTo().performClick()
        }
        // The first editable field is the alias, the second the last four digits.
        app.onAllNodes(hasSetTextAction())[0].performTextInput(alias)
        app.onAllNodes(hasSetTextAction())[1].performTextInput(digitos)
        // assertIsEnabled makes invalid input fail here, before the click.
        app.onNodeWithText("Guardar tarjeta").performScrollTo().assertIsEnabled().performClick()
    }
}
