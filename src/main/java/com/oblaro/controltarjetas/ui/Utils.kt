package com.oblaro.controltarjetas.ui

import com.oblaro.controltarjetas.data.Tarjeta
import java.util.Calendar

/** Días (naturales) hasta que se debe PAGAR la tarjeta */
fun diasParaPago(diaPago: Int): Int {
    val hoy = Calendar.getInstance()
    val pago = Calendar.getInstance()
    // Keeps the current time of day, so a payment due today yields 0 rather than a negative count.
    pago.set(Calendar.DAY_OF_MONTH, diaPago.coerceAtMost(pago.getActualMaximum(Calendar.DAY_OF_MONTH)))
    if (pago.before(hoy)) pago.add(Calendar.MONTH, 1)
    // Whole days, truncated: 36 hours ahead gives 1.
    return ((pago.timeInMillis - hoy.timeInMillis) / (1000 * 60 * 60 * 24)).toInt()
}

fun etiquetaDias(dias: Int) = when (dias) {
    0    -> "¡HOY!"
    1    -> "¡Mañana!"
    else -> "$dias días"
}

/**
 * Devuelve true si el mes/año guardado como "pagado" coincide
 * con el ciclo de corte vigente hoy.
 */
fun estaPagada(tarjeta: Tarjeta): Boolean {
    // Months come from Calendar.MONTH, so mesPagado must be stored 0-based.
    val (mes, anio) = obtenerCicloActual(tarjeta.diaCorte)
    return tarjeta.mesPagado == mes && tarjeta.anioPagado == anio
}

/**
 * Devuelve el (mes, año) del ciclo de corte vigente hoy.
 * Si ya pasó el corte de este mes → ciclo del mes actual.
 * Si aún no llega el corte → ciclo del mes anterior.
 */
fun obtenerCicloActual(diaCorte: Int): Pair<Int, Int> {
    val hoy = Calendar.getInstance()
    // Set to 23:59:59 so the whole cut day still belongs to the previous cycle.
    val corte = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_MONTH, diaCorte.coerceAtMost(getActualMaximum(Calendar.DAY_OF_MONTH)))
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
    }
    return if (hoy.after(corte)) {
        corte.get(Calendar.MONTH) to corte.get(Calendar.YEAR)
    } else {
        val corteAnterior = (corte.clone() as Calendar).apply {
            add(Calendar.MONTH, -1)
            set(Calendar.DAY_OF_MONTH, diaCorte.coerceAtMost(getActualMaximum(Calendar.DAY_OF_MONTH)))
        }
        corteAnterior.get(Calendar.MONTH) to corteAnterior.get(Calendar.YEAR)
    }
}

fun proximaFechaCorte(diaCorte: Int): Calendar {
    val hoy = Calendar.getInstance()

    val corte = Calendar.getInstance().apply {
        val maxDiaEsteMes = getActualMaximum(Calendar.DAY_OF_MONTH)

        set(Calendar.DAY_OF_MONTH, diaCorte.coerceAtMost(maxDiaEsteMes))
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
    }

    if (corte.before(hoy)) {
        corte.add(Calendar.MONTH, 1)

        val maxDiaSiguiente = corte.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Cut 31 clamps to Feb 28; after adding a month this restores Mar 31.
        corte.set(Calendar.DAY_OF_MONTH, diaCorte.coerceAtMost(maxDiaSiguiente))
    }
    return corte
}
