/*
 * Checks the alarms NotificationHelper sets in AlarmManager, the notifications
 * NotificationReceiver posts, and rescheduling after the night notice and after a boot broadcast.
 * The tests run on PruebaApp, read scheduled alarms through the Robolectric shadow, and compare
 * trigger times with times rebuilt from Calendar.
 */
package com.oblaro.controltarjetas

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.notificaciones.NotificationHelper
import com.oblaro.controltarjetas.notificaciones.NotificationReceiver
import com.oblaro.controltarjetas.ui.obtenerCicloActual
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

class AlertasTest : PruebaApp() {
    /**
     * A getter, so each read sees the alarms scheduled so far; waitUntil polls it.
     */
    private val alarmas get() = shadowOf(app.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test
    fun guardarProgramaLasAlertasYEliminarLasCancela() {
        agregarTarjeta(null, "", "4444")
        esperarTexto("BBVA")

        // The form's payment day 5 and alerts 7, 3 and 1: 9:00 that many days before the next 5th, and 21:00 on it.
        val ahora = System.currentTimeMillis()
        // Gives the 5th of this month at that hour, or the 5th of next month if that moment has
        // passed.
        fun pago(hora: Int) = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 5); set(Calendar.HOUR_OF_DAY, hora); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            if (timeInMillis < ahora) add(Calendar.MONTH, 1)
        }
        // Alerts earlier than now are dropped, and the two hours are rolled forward separately. On
        // the 3rd at 10:00, only the 4th at 9:00 and the 5th at 21:00 remain. On the 5th at 10:00,
        // the 9:00 times move to next month while 21:00 stays today.
        val esperadas = listOf(7, 3, 1).map { pago(9).apply { add(Calendar.DAY_OF_MONTH, -it) }.timeInMillis }.filter { it >= ahora } + pago(21).timeInMillis
        // Waits for the count first, then compares sorted trigger times, so the scheduling order
        // does not matter.
        app.waitUntil(5000) { alarmas.size == esperadas.size }
        assertEquals(esperadas.sorted(), alarmas.map { it.triggerAtTime }.sorted())

        // Deleting from the detail screen cancels every alarm of the card.
        app.onNodeWithText("BBVA").performClick()
        app.onNodeWithContentDescription("Eliminar").performClick()
        app.waitUntil(5000) { alarmas.isEmpty() }
    }

    @Test
    fun laAlertaNotificaYLaNocheYElReinicioReprograman() {
        val contexto = app.activity.applicationContext
        // A payment day ten days ahead, so every alert is in the future. Marked paid in a past cycle, so unpaid now.
        val diaPago = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 10) }.get(Calendar.DAY_OF_MONTH)
        enBase { insertar(Tarjeta(banco = "Klar", alias = "Negra", ultimosCuatro = "5555", diaCorte = 1, diaPago = diaPago, pagadaMes = true)) }
        // Schedules directly, not through the view model.
        NotificationHelper.programarAlertas(contexto, enBase { getTodasSuspend() }.single())
        // Saved before the cancels below, so these intents can still be delivered after their
        // alarms are gone.
        val intents = alarmas.map { shadowOf(it.operation).savedIntent }
        val avisos = shadowOf(contexto.getSystemService(NotificationManager::class.java))
        // Runs the receiver by hand with the one intent whose dias and esNoche extras match, then
        // returns the newest posted notification.
        fun entregar(dias: Int, noche: Boolean = false): Notification {
            NotificationReceiver().onReceive(contexto, intents.single { it.getIntExtra("dias", -1) == dias && it.getBooleanExtra("esNoche", false) == noche })
            return avisos.allNotifications.last()
        }

        val aviso = entregar(3)
        assertEquals("pagos_channel", aviso.channelId)
        assertEquals("💳 Klar Negra", aviso.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Tu pago vence en 3 días", aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_launcher_foreground, aviso.smallIcon.resId)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(aviso.contentIntent).savedIntent.component!!.className)
        assertEquals("¡Mañana vence tu pago!", entregar(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The night notice schedules the card again.
        NotificationHelper.cancelarAlertas(contexto, enBase { getTodasSuspend() }.single())
        // Canceling leaves no alarms, so any that follow come from the receiver.
        assertEquals(0, alarmas.size)
        assertEquals("🌙 ¡Es tu último aviso de hoy, no olvides pagar!", entregar(0, noche = true).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Delivering the night notice alone brings back four alarms.
        app.waitUntil(5000) { alarmas.size == 4 }

        // After a reboot every card is scheduled again.
        NotificationHelper.cancelarAlertas(contexto, enBase { getTodasSuspend() }.single())
        // The boot broadcast alone restores the same four alarms.
        contexto.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        app.waitUntil(5000) { alarmas.size == 4 }
    }

    @Test
    fun pagadaAvisaElPagoDelMesSiguienteAunqueElDiaHayaPasado() {
        // Paid for this cycle, with payment day 1 (past, but on the 1st) and 31 (past the end of shorter months).
        val (mes, anio) = obtenerCicloActual(1)
        enBase { listOf(1, 31).forEach { insertar(Tarjeta(banco = "Nu", ultimosCuatro = "$it", diaCorte = 1, diaPago = it, mesPagado = mes, anioPagado = anio)) } }
        app.activity.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Keeps only night alarms, told apart by the esNoche extra.
        val noches = { alarmas.filter { shadowOf(it.operation).savedIntent.getBooleanExtra("esNoche", false) }.map { it.triggerAtTime } }
        app.waitUntil(5000) { noches().size == 2 }
        // Expected times are 21:00 on that day of next month, clamped to the month's length; if
        // next month has 30 days, day 31 becomes the 30th.
        val esperadas = listOf(1, 31).map { dia ->
            Calendar.getInstance().apply {
                set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, minOf(dia, getActualMaximum(Calendar.DAY_OF_MONTH)))
                set(Calendar.HOUR_OF_DAY, 21); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
        // Day 1 sorts before the clamped day 31, so the sorted actual times line up with the
        // list's order.
        assertEquals(esperadas, noches().sorted())
    }
}
