/*
 * Handles the broadcasts from NotificationHelper's alarms and from device boot. On boot it
 * reschedules every stored card. Any other broadcast becomes a high-importance notification built
 * from the intent's extras, and an evening alarm also reschedules its card from the database. That
 * links each monthly cycle to the next: at 21:00 on the payment day the payment time has passed,
 * so calcularFechaAlerta moves the alerts to the following month.
 */
package com.oblaro.controltarjetas.notificaciones

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.oblaro.controltarjetas.MainActivity
import com.oblaro.controltarjetas.R
import com.oblaro.controltarjetas.data.TarjetaDatabase
import com.oblaro.controltarjetas.ui.estaPagada
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationReceiver : BroadcastReceiver() {

    companion object {
        const val CHANNEL_ID = "pagos_channel"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Si es boot completed, reprogramar todas las alertas
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            reprogramarTodas(context)
            return
        }

        mostrarNotificacion(context, intent)

        // Si es la alerta nocturna, reprogramar el mes siguiente automáticamente
        val esNoche = intent.getBooleanExtra("esNoche", false)
        // Rescheduling still runs when mostrarNotificacion returned early for a missing name.
        if (esNoche) {
            reprogramarSiguienteMes(context, intent)
        }
    }

    private fun mostrarNotificacion(context: Context, intent: Intent) {
        // If the name extra is missing, no notification is shown.
        val nombre = intent.getStringExtra("nombre") ?: return
        val dias = intent.getIntExtra("dias", 0)
        val tarjetaId = intent.getIntExtra("tarjetaId", 0)
        val esNoche = intent.getBooleanExtra("esNoche", false)

        // Creating a channel whose id already exists leaves its settings unchanged, so this can
        // run before every notification.
        crearCanal(context)

        // The evening case is tested first because the evening alarm also carries 0 days and would
        // otherwise get the payment-day message.
        val mensaje = when {
            esNoche && dias == 0 -> "🌙 ¡Es tu último aviso de hoy, no olvides pagar!"
            dias == 0            -> "¡Hoy es el límite de pago!"
            dias == 1            -> "¡Mañana vence tu pago!"
            else                 -> "Tu pago vence en $dias días"
        }

        val intentApp = Intent(context, MainActivity::class.java)
        // Using tarjetaId as the request code gives each card its own PendingIntent for opening
        // MainActivity.
        val pendingApp = PendingIntent.getActivity(
            context, tarjetaId,
            intentApp, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("💳 $nombre")
            .setContentText(mensaje)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingApp)
            .setAutoCancel(true)
            .build()

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The offset keeps the evening notification from replacing the card's morning one, e.g.
        // card 3 posts ids 3 and 10003.
        val notifId = if (esNoche) tarjetaId + 10000 else tarjetaId
        manager.notify(notifId, notif)
    }

    private fun reprogramarSiguienteMes(context: Context, intent: Intent) {
        val tarjetaId = intent.getIntExtra("tarjetaId", 0)
        // Database access runs on Dispatchers.IO, off the main thread where onReceive runs.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = TarjetaDatabase.getDatabase(context).tarjetaDao()
            val tarjetas = dao.getTodasSuspend()
            // If the card is no longer stored, the job ends with nothing scheduled.
            val tarjeta = tarjetas.firstOrNull { it.id == tarjetaId } ?: return@launch
            // Si no está pagada, reprogramar para el mes siguiente
            if (!estaPagada(tarjeta)) {
                // programarAlertas cancels and rebuilds all of this card's alarms, which now fall
                // in the next month.
                NotificationHelper.programarAlertas(context, tarjeta)
            }
        }
    }

    private fun reprogramarTodas(context: Context) {
        // Keeps the broadcast, and so the process, alive until every card is scheduled.
        val pendiente = goAsync()
        // invokeOnCompletion calls finish whether the job completes or fails.
        CoroutineScope(Dispatchers.IO).launch {
            val dao = TarjetaDatabase.getDatabase(context).tarjetaDao()
            val tarjetas = dao.getTodasSuspend()
            tarjetas.forEach { NotificationHelper.programarAlertas(context, it) }
        }.invokeOnCompletion { pendiente.finish() }
    }

    private fun crearCanal(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Recordatorios de pago",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Alertas de fechas límite de tarjetas" }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
