/*
 * Checks the date rules, the urgency colors, nombreMostrado and toColor as plain functions,
 * without any screen. Expected values are derived with Calendar arithmetic from hoy instead of
 * being written as fixed dates. A rule is therefore tested against the actual month length and
 * year end, whatever day the suite runs.
 */
package com.oblaro.controltarjetas

import androidx.compose.ui.graphics.Color
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.diasParaPago
import com.oblaro.controltarjetas.ui.estaPagada
import com.oblaro.controltarjetas.ui.etiquetaDias
import com.oblaro.controltarjetas.ui.obtenerCicloActual
import com.oblaro.controltarjetas.ui.proximaFechaCorte
import com.oblaro.controltarjetas.ui.theme.colorUrgencia
import com.oblaro.controltarjetas.ui.theme.toColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The date rules run on today's date, so each is checked for every day of the month. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    /**
     * Taken once per test instance, which JUnit creates for each test method.
     */
    private val hoy = Calendar.getInstance()
    private fun dia(cal: Calendar) = cal.get(Calendar.DAY_OF_MONTH)

    @Test
    fun diasParaPagoCuentaHastaElSiguienteDiaDePago() {
        // A pay day equal to today counts as 0 days.
        assertEquals(0, diasParaPago(dia(hoy)))
        // Tomorrow is 1 day away even across a month end, when tomorrow is day 1 of the next
        // month.
        assertEquals(1, diasParaPago(dia((hoy.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) })))
        // A day already past this month is next month's.
        assertTrue(diasParaPago(dia((hoy.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, -1) })) >= 26)
        (1..31).forEach { assertTrue(diasParaPago(it) in 0..31) }
        // Day 31 falls on the last day of a shorter month.
        assertEquals(hoy.getActualMaximum(Calendar.DAY_OF_MONTH) - dia(hoy), diasParaPago(31))
    }

    @Test
    fun etiquetaYColorSegunLosDias() {
        // Days 0 and 1 get their own labels, and larger counts read as "N días".
        assertEquals("¡HOY!", etiquetaDias(0))
        assertEquals("¡Mañana!", etiquetaDias(1))
        assertEquals("5 días", etiquetaDias(5))
        val rojo = Color(0xFFFF3B30); val naranja = Color(0xFFFF9500); val amarillo = Color(0xFFFFD60A); val verde = Color(0xFF30D158)
        // Thresholds traced from the list: 0 to 1 is red, 2 to 3 orange, 4 to 7 yellow, and 8 or
        // more green.
        assertEquals(listOf(rojo, rojo, naranja, naranja, amarillo, amarillo, verde), listOf(0, 1, 2, 3, 4, 7, 8).map(::colorUrgencia))
    }

    @Test
    fun nombreMostradoYColorDeTarjeta() {
        fun t(banco: String, alias: String) = Tarjeta(banco = banco, alias = alias, ultimosCuatro = "1234", diaCorte = 1, diaPago = 2)
        // Bank and alias are joined. With an empty alias the bank stands alone. For "Otro", a
        // non-empty alias replaces the bank name.
        assertEquals("Azul Viajes", t("Azul", "Viajes").nombreMostrado)
        assertEquals("BBVA", t("BBVA", "").nombreMostrado)
        assertEquals("Mi Tarjeta", t("Otro", "Mi Tarjeta").nombreMostrado)
        assertEquals("Otro", t("Otro", "").nombreMostrado)
        // A "#RRGGBB" string becomes an opaque color. Text that is not hex falls back to
        // 0xFF43A047.
        assertEquals(Color(0xFF004481), "#004481".toColor())
        assertEquals(Color(0xFF43A047), "azul".toColor())
    }

    @Test
    fun proximaFechaCorteCaeEnElDiaOElFinDeMes() {
        (1..31).forEach { diaCorte ->
            val corte = proximaFechaCorte(diaCorte)
            // Never past, within a month, on the cut day or its month's last day, across the year's end.
            assertFalse(corte.before(hoy))
            // The limit is one month and one day from now, so the cut never lies further ahead
            // than that.
            val limite = (hoy.clone() as Calendar).apply { add(Calendar.MONTH, 1); add(Calendar.DAY_OF_MONTH, 1) }
            assertTrue(corte.before(limite))
            // A day missing from the cut's month is clamped. For example, day 31 in a 30-day month
            // lands on the 30th.
            assertEquals(minOf(diaCorte, corte.getActualMaximum(Calendar.DAY_OF_MONTH)), dia(corte))
            // The cut is set to hour 23, which is why today's own cut still counts as not before
            // hoy.
            assertEquals(23, corte.get(Calendar.HOUR_OF_DAY))
        }
    }

    @Test
    fun cicloActualYPagadaAUnoYOtroLadoDelCorte() {
        (1..31).forEach { diaCorte ->
            val corteEsteMes = minOf(diaCorte, hoy.getActualMaximum(Calendar.DAY_OF_MONTH))
            // Past the cut: this month's cycle. On or before it: last month's, December of last year in January.
            val mesDelCiclo = (hoy.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); if (dia(hoy) <= corteEsteMes) add(Calendar.MONTH, -1) }
            // Calendar.MONTH is zero based. On March 10 with cut 15 the cycle is (1, year),
            // February; with cut 5 it is (2, year).
            val ciclo = mesDelCiclo.get(Calendar.MONTH) to mesDelCiclo.get(Calendar.YEAR)
            assertEquals(ciclo, obtenerCicloActual(diaCorte))

            val tarjeta = Tarjeta(banco = "Nu", ultimosCuatro = "1234", diaCorte = diaCorte, diaPago = 1)
            // A card is paid only when both the month and the year match the current cycle. A card
            // built without paid fields is unpaid.
            assertTrue(estaPagada(tarjeta.copy(mesPagado = ciclo.first, anioPagado = ciclo.second)))
            assertFalse(estaPagada(tarjeta.copy(mesPagado = ciclo.first, anioPagado = ciclo.second - 1)))
            assertFalse(estaPagada(tarjeta))
        }
    }
}
