/*
 * Marks and unmarks payments from the home screen. The checks cover the payment dialog's input
 * rule, the "n de m" progress text, the reordering of paid cards, alarm scheduling through
 * Robolectric's AlarmManager shadow, and the rows stored for the cycle. Expected cycle months come
 * from obtenerCicloActual, so the assertions hold on any date.
 */
package com.oblaro.controltarjetas

import android.app.AlarmManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.oblaro.controltarjetas.data.RegistroPago
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.obtenerCicloActual
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PagoTest : PruebaApp() {

    @Test
    fun marcarPagadaConMonto() {
        // Both cards have cut day 12 but pay days 2 and 22. Which one is on top depends on today,
        // so names are read from the screen instead of assumed.
        enBase {
            insertar(Tarjeta(banco = "BBVA", ultimosCuatro = "1111", diaCorte = 12, diaPago = 2))
            insertar(Tarjeta(banco = "Nu", ultimosCuatro = "2222", diaCorte = 12, diaPago = 22))
        }
        esperarTexto("Nu")
        val (primera, segunda) = nombresEnPantalla()

        // Button [0] is taken to belong to the topmost card, primera, which the stored-row check
        // further down relies on.
        app.onAllNodesWithText("Marcar pagada")[0].performClick()
        // Confirmar stays disabled while the amount is empty, and still after typing "abc".
        app.onNodeWithText("Confirmar").assertIsNotEnabled()
        app.onNode(hasSetTextAction()).performTextInput("abc")
        app.onNodeWithText("Confirmar").assertIsNotEnabled()
        app.onNodeWithText("Cancelar").performClick()
        // Cancelling the dialog records nothing, so the count stays at 0.
        app.onNodeWithText("0 de 2 tarjetas pagadas").assertExists()

        app.onAllNodesWithText("Marcar pagada")[0].performClick()
        // Replacement clears any earlier text. The typed "1500.50" is stored as 1500.5.
        app.onNode(hasSetTextAction()).performTextReplacement("1500.50")
        app.onNodeWithText("Confirmar").performClick()
        esperarTexto("1 de 2 tarjetas pagadas")
        // One paid card out of two shows as 50%.
        app.onNodeWithText("50%").assertExists()
        app.onNodeWithText("Pagada").assertExists()
        // Its alerts move on to the next payment.
        app.waitUntil(5000) { shadowOf(app.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty() }
        // Once paid, the former top card drops below the unpaid one.
        assertEquals(listOf(segunda, primera), nombresEnPantalla())

        val pagada = enBase { getTodasSuspend() }.single { it.banco == primera }
        // Cycle for cut day 12: on or before the 12th it is last month, after it this month.
        val (mes, anio) = obtenerCicloActual(12)
        // id and fechaMillis are generated at save time, so both are zeroed before comparing.
        // Exactly one record is expected.
        assertEquals(listOf(RegistroPago(0, pagada.id, 1500.5, mes, anio, 0)), enBase { getHistorial(pagada.id).first() }.map { it.copy(id = 0, fechaMillis = 0) })
        app.onNodeWithText(primera).performClick()
        // The detail history shows the amount with two decimals.
        esperarTexto("$1500.50")
    }

    @Test
    fun desmarcarBorraElPagoDelCiclo() {
        val (mes, anio) = obtenerCicloActual(1)
        // The card is stored already paid for the current cycle of cut day 1, so home counts it as
        // paid at once.
        val id = enBase { insertar(Tarjeta(banco = "HSBC", ultimosCuatro = "3333", diaCorte = 1, diaPago = 15, pagadaMes = true, mesPagado = mes, anioPagado = anio)).toInt() }
        // A matching record for the same cycle lets the test check that unmarking deletes it.
        enBase { insertarRegistro(RegistroPago(tarjetaId = id, monto = 99.0, mes = mes, anio = anio, fechaMillis = 1)) }
        esperarTexto("1 de 1 tarjetas pagadas")

        app.onNodeWithText("Desmarcar").performClick()
        esperarTexto("0 de 1 tarjetas pagadas")
        app.onNodeWithText("Marcar pagada").assertExists()
        // Unmarking resets both paid fields to -1.
        assertEquals(-1 to -1, enBase { getTodasSuspend() }.single().let { it.mesPagado to it.anioPagado })
        assertTrue(enBase { getHistorial(id).first() }.isEmpty())
    }
}
