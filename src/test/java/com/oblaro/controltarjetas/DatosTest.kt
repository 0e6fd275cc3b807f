/*
 * Calls TarjetaDao directly inside enBase. It checks a full round trip of every card field,
 * history ordering and per-cycle deletion, then cascade deletion and the rejection of a payment
 * for an unknown card. The database is reset after each test.
 */
package com.oblaro.controltarjetas

import com.oblaro.controltarjetas.data.RegistroPago
import com.oblaro.controltarjetas.data.Tarjeta
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatosTest {
    @After fun limpiar() = reiniciarBase()

    /**
     * One card goes through insert, read, update, three payments, a cycle delete and a card
     * delete.
     */
    @Test
    fun tarjetasYRegistrosSeLeenComoSeGuardaron() = enBase {
        val id = insertar(Tarjeta(banco = "Nu", alias = "Morada", ultimosCuatro = "0042", diaCorte = 28, diaPago = 8,
            alertas = "3,0", pagadaMes = true, colorHex = "#820AD1", mesPagado = 11, anioPagado = 2026)).toInt()
        // first() takes the flow's first emission, which is the table as it stands.
        val guardada = getTodas().first().single()
        // The positional arguments follow Tarjeta's constructor, so every field, including the
        // boolean and the paid cycle, must survive storage.
        assertEquals(Tarjeta(id, "Nu", "Morada", "0042", 28, 8, "3,0", true, "#820AD1", 11, 2026), guardada)

        // Clears the alias and writes the unpaid markers, -1 for both month and year.
        actualizar(guardada.copy(alias = "", pagadaMes = false, mesPagado = -1, anioPagado = -1))
        assertEquals(guardada.copy(alias = "", pagadaMes = false, mesPagado = -1, anioPagado = -1), getTodasSuspend().single())

        insertarRegistro(RegistroPago(tarjetaId = id, monto = 10.0, mes = 11, anio = 2025, fechaMillis = 1))
        insertarRegistro(RegistroPago(tarjetaId = id, monto = 20.25, mes = 0, anio = 2026, fechaMillis = 2))
        insertarRegistro(RegistroPago(tarjetaId = id, monto = 30.0, mes = 0, anio = 2026, fechaMillis = 3))
        // Newest cycle first; within January 2026, the later fechaMillis 3 comes before 2.
        assertEquals(listOf(30.0, 20.25, 10.0), getHistorial(id).first().map { it.monto })

        // Removes both January 2026 payments and keeps December 2025.
        eliminarRegistroCiclo(id, 0, 2026)
        assertEquals(listOf(10.0), getHistorial(id).first().map { it.monto })

        eliminar(guardada)
        assertTrue(getTodas().first().isEmpty())
    }

    /**
     * Deleting a card removes its payments, and a payment for card 999 is rejected.
     */
    @Test
    fun borrarTarjetaBorraSuHistorialYNoHayRegistroSinTarjeta() = enBase {
        val id = insertar(Tarjeta(banco = "HSBC", ultimosCuatro = "1111", diaCorte = 1, diaPago = 20)).toInt()
        insertarRegistro(RegistroPago(tarjetaId = id, monto = 5.0, mes = 3, anio = 2026, fechaMillis = 1))
        eliminar(getTodasSuspend().single())
        assertTrue(getHistorial(id).first().isEmpty())

        // runCatching captures the exception so the test can assert on it instead of failing.
        val fallo = runCatching { insertarRegistro(RegistroPago(tarjetaId = 999, monto = 1.0, mes = 1, anio = 2026, fechaMillis = 1)) }
        assertTrue(fallo.isFailure)
    }
}
