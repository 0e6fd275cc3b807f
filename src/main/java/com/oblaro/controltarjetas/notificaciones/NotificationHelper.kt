/*
 * Schedules and cancels payment-reminder alarms for a card, each of which sends a broadcast to
 * NotificationReceiver. programarAlertas parses the card's comma-separated day offsets, computes
 * each time with calcularFechaAlerta and registers it through programarAlerta, plus one 21:00
 * alarm on the payment day. Each PendingIntent is keyed by the request code tarjetaId * 100 +
 * offset, with 99 reserved for the evening alarm, and cancelarAlertas rebuilds those codes to
 * cancel the alarms.
 */
package com.oblaro.controltarjetas.notificaciones

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.estaPagada
import java.util.Calendar

object NotificationHelper {

    /**
     * Cancelling first makes rescheduling replace the card's alarms instead of adding to them. For
     * card id 3 with alertas "5, 1", request codes 305 and 301 fire at 9:00 five days and one day
     * before payment, and 399 fires at 21:00 on the day.
     */
    fun programarAlertas(context: Context, tarjeta: Tarjeta) {
        // Cancelar alertas anteriores primero
        cancelarAlertas(context, tarjeta)

        // Blank or non-integer entries are dropped, so an empty list gives no day-offset alarms,
        // but the evening alarm is still scheduled.
        val alertas = tarjeta.alertas
            .split(",")
            .mapNotNull { it.trim().toIntOrNull() }

        val nombreMostrado = tarjeta.nombreMostrado
        val esPagada = estaPagada(tarjeta)

        alertas.forEach { diasAntes ->
            val fecha = calcularFechaAlerta(tarjeta.diaPago, diasAntes, hora = 9, proximoMes = esPagada)
            fecha?.let {
                programarAlerta(
                    context = context,
                    tarjetaId = tarjeta.id,
                    requestCode = tarjeta.id * 100 + diasAntes,
                    nombre = nombreMostrado,
                    fechaMillis = it
                )
            }
        }

        // Notificación de "último aviso" el mismo día del pago a las 9pm
        val ultimoAviso = calcularFechaAlerta(tarjeta.diaPago, diasAntes = 0, hora = 21, proximoMes = esPagada)
        ultimoAviso?.let {
            programarAlerta(
                context = context,
                tarjetaId = tarjeta.id,
                requestCode = requestCodeNoche(tarjeta.id),
                nombre = nombreMostrado,
                fechaMillis = it,
                esNoche = true
            )
        }
    }

    fun cancelarAlertas(context: Context, tarjeta: Tarjeta) {
        val alertas = tarjeta.alertas
            .split(",")
            .mapNotNull { it.trim().toIntOrNull() }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        alertas.forEach { diasAntes ->
            cancelarPendingIntent(context, alarmManager, tarjeta.id * 100 + diasAntes)
        }
        cancelarPendingIntent(context, alarmManager, requestCodeNoche(tarjeta.id))
    }

    /**
     * Returns the alert time in epoch millis, or null if it is past. Example: today is 10 June,
     * diaPago 5, diasAntes 3, hora 9. 5 June 9:00 is past, so it moves to 5 July, and the alert
     * lands on 2 July at 9:00.
     */
    private fun calcularFechaAlerta(
        diaPago: Int,
        diasAntes: Int,
        hora: Int,
        proximoMes: Boolean = false
    ): Long? {
        val hoy = Calendar.getInstance()
        val fechaPago = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, diaPago.coerceAtMost(getActualMaximum(Calendar.DAY_OF_MONTH)))
            set(Calendar.HOUR_OF_DAY, hora)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        // The comparison includes the hour, so once 9:00 on the payment day has passed, that day's
        // alerts roll to next month; a paid card's go there too, once. A day past the month's end
        // falls on its last day.
        if (fechaPago.before(hoy) || proximoMes) fechaPago.add(Calendar.MONTH, 1)
        // add keeps the day clamped for the earlier month, so it is clamped again here. With
        // diaPago 31 in February the date is 28 February, becomes 28 March, and is then set to 31
        // March.
        fechaPago.set(Calendar.DAY_OF_MONTH, diaPago.coerceAtMost(fechaPago.getActualMaximum(Calendar.DAY_OF_MONTH)))

        fechaPago.apply { add(Calendar.DAY_OF_MONTH, -diasAntes) }

        // Today 3 June 10:00 with diaPago 5 and diasAntes 3 gives 2 June, which is past, so the
        // result is null.
        return if (fechaPago.before(hoy)) null else fechaPago.timeInMillis
    }

    private fun programarAlerta(
        context: Context,
        tarjetaId: Int,
        requestCode: Int,
        nombre: String,
        fechaMillis: Long,
        esNoche: Boolean = false
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Recovers the offset from the request code: 305 - 3 * 100 = 5. The evening alarm reports
        // 0.
        val diasAntes = if (esNoche) 0 else (requestCode - tarjetaId * 100)

        // NotificationReceiver reads these extras to build the text and to decide whether to
        // reschedule.
        val intent = Intent(context, NotificationReceiver::class.java).apply {
            putExtra("nombre", nombre)
            putExtra("dias", diasAntes)
            putExtra("tarjetaId", tarjetaId)
            putExtra("esNoche", esNoche)
            putExtra("fechaMillisReprogramar", fechaMillis)
        }

        // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same
        // request code.
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Alarma exacta; sin permiso para ello se usa una alarma normal
        try {
            // This alarm fires even in Doze. It throws SecurityException where exact alarms are
            // not allowed, and the fallback set lets the system delay delivery.
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, fechaMillis, pendingIntent
            )
        } catch (e: SecurityException) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fechaMillis, pendingIntent)
        }
    }

    private fun cancelarPendingIntent(context: Context, alarmManager: AlarmManager, requestCode: Int) {
        // PendingIntent matching ignores extras, so this bare intent matches the one made in
        // programarAlerta with the same request code.
        val intent = Intent(context, NotificationReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Slot 99 keeps the evening alarm apart from day offsets 0 to 98 of the same card.
     */
    private fun requestCodeNoche(tarjetaId: Int) = tarjetaId * 100 + 99
}
