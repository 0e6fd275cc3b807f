/*
 * Starts from an empty database and checks the empty home screen. It then checks the add form's
 * digit filter and its disabled save, and adds two cards the way a person would. Finally it checks
 * their order on screen against diasParaPago and their names as stored.
 */
package com.oblaro.controltarjetas

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.oblaro.controltarjetas.ui.diasParaPago
import org.junit.Assert.assertEquals
import org.junit.Test

class TarjetasTest : PruebaApp() {

    @Test
    fun inicioVacioYDosTarjetasNuevasEnSuOrden() {
        app.onNodeWithText("¡Aún no tienes tarjetas!").assertExists()
        app.onNodeWithText("0 de 0 tarjetas pagadas").assertExists()

        // Letters are dropped, and three digits can't be saved.
        app.onNodeWithContentDescription("Añadir Tarjeta").performClick()
        app.onNodeWithText("Nueva tarjeta").assertExists()
        // The second editable field is the card digits. Letters are dropped, so "1a23" is kept as
        // "123".
        app.onAllNodes(hasSetTextAction())[1].performTextInput("1a23")
        app.onNodeWithText("123").assertExists()
        // Three digits are not enough, so saving stays disabled.
        app.onNodeWithText("Guardar tarjeta").performScrollTo().assertIsNotEnabled()
        // Back leaves the form without saving and returns home.
        Espresso.pressBack()
        app.onNodeWithText("Mi Resumen").assertExists()

        // A null bank keeps BBVA, and no diaPago keeps pay day 5.
        agregarTarjeta(null, "Viajes", "1234")
        esperarTexto("BBVA Viajes")
        // With bank "Otro", the alias alone is the shown name.
        agregarTarjeta("Otro", "Mi Tarjeta", "9876", diaPago = 20)
        esperarTexto("Mi Tarjeta")

        app.onNodeWithText("0 de 2 tarjetas pagadas").assertExists()
        // The expected order is soonest payment first. On the 10th of a 30-day month, day 20 is 10
        // days away and day 5 is 25, so "Mi Tarjeta" comes first.
        val esperado = listOf("BBVA Viajes" to 5, "Mi Tarjeta" to 20).sortedBy { diasParaPago(it.second) }.map { it.first }
        assertEquals(esperado, nombresEnPantalla())
        // The stored names are expected in insertion order, independent of today's date.
        assertEquals(listOf("BBVA Viajes", "Mi Tarjeta"), enBase { getTodasSuspend() }.map { it.nombreMostrado })
    }
}
