/*
 * Drives the card detail screen through MainActivity. Rows go straight into the DAO with enBase,
 * the test waits for them with esperarTexto, and then opens a card by clicking its shown name. The
 * first test reads the detail texts, edits the alias, saves, and follows system back out to home.
 * The second deletes a card that has a payment and checks both the screen and the stored rows.
 * Expected dates and countdown labels come from the same helpers the app calls, so the test passes
 * on any day.
 */
package com.oblaro.controltarjetas

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.oblaro.controltarjetas.data.RegistroPago
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.diasParaPago
import com.oblaro.controltarjetas.ui.etiquetaDias
import com.oblaro.controltarjetas.ui.proximaFechaCorte
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class DetalleTest : PruebaApp() {

    @Test
    fun detalleMuestraLaTarjetaYSuEdicion() {
        // Bank plus alias is shown as "Santander Oro", which is the name the test waits for and
        // clicks.
        enBase { insertar(Tarjeta(banco = "Santander", alias = "Oro", ultimosCuatro = "4321", diaCorte = 10, diaPago = 25)) }
        esperarTexto("Santander Oro")
        app.onNodeWithText("Santander Oro").performClick()
        // The next cut for day 10 can fall in next year, so only its year is checked against the
        // date text below.
        val corte = proximaFechaCorte(10)
        listOf("···· 4321", "Día 10", "Día 25", etiquetaDias(diasParaPago(25)), "Pendiente de pago", "Aún no hay pagos registrados.")
            .forEach { app.onNodeWithText(it).assertExists() }
        app.onNodeWithText("10 de ", substring = true).assert(hasText(corte.get(Calendar.YEAR).toString(), substring = true))

        app.onNodeWithContentDescription("Editar").performClick()
        app.onNodeWithText("Editar tarjeta").assertExists()
        // The first editable field of the form holds the alias. The test asserts it reads "Oro"
        // before replacing it.
        app.onAllNodes(hasSetTextAction())[0].assert(hasText("Oro")).performTextReplacement("Platino")
        // The save button can sit below the visible form, so it is scrolled to before the click.
        app.onNodeWithText("Actualizar cambios").performScrollTo().performClick()
        esperarTexto("Santander Platino")
        app.onNodeWithText("···· 4321").assertExists()
        // single() also proves the edit changed the existing row instead of adding a second one.
        assertEquals("Platino", enBase { getTodasSuspend() }.single().alias)

        // System back: from the form to the detail, from the detail home.
        app.onNodeWithContentDescription("Editar").performClick()
        Espresso.pressBack()
        app.onNodeWithText("Detalle").assertExists()
        Espresso.pressBack()
        app.onNodeWithText("Mi Resumen").assertExists()
    }

    @Test
    fun eliminarBorraLaTarjetaYSuHistorial() {
        val id = enBase {
            insertar(Tarjeta(banco = "HSBC", ultimosCuatro = "1111", diaCorte = 3, diaPago = 20))
            // Only the second card's id is kept. insertar returns a Long, which is narrowed to Int
            // for the record's tarjetaId.
            insertar(Tarjeta(banco = "Klar", ultimosCuatro = "2222", diaCorte = 3, diaPago = 20)).toInt()
        }
        enBase { insertarRegistro(RegistroPago(tarjetaId = id, monto = 80.0, mes = 1, anio = 2026, fechaMillis = 1)) }
        esperarTexto("Klar")
        app.onNodeWithText("Klar").performClick()
        // The record's 80.0 is shown on the detail as "$80.00", which confirms the history is
        // loaded before deleting.
        esperarTexto("$80.00")
        app.onNodeWithContentDescription("Eliminar").performClick()
        // Deletion finishes after the click, so the test polls up to 5000 ms for the list to reach
        // its new state.
        app.waitUntil(5000) { nombresEnPantalla() == listOf("HSBC") }
        assertEquals(listOf("HSBC"), enBase { getTodasSuspend() }.map { it.banco })
        // An empty history for the deleted id shows that its payment records went with it.
        assertTrue(enBase { getHistorial(id).first() }.isEmpty())
    }
}
