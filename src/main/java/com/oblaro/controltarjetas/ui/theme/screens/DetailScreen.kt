/*
 * Shows one card in full: a colored header, its cut-off and payment days with the next cut-off
 * date, whether this cycle is paid, and its payment history. The card shown is looked up by id in
 * viewModel.tarjetas on each recomposition, so edits made elsewhere appear here. The history comes
 * from a separate Flow from getHistorial. The top bar goes back, opens editing through the
 * caller's callback, or deletes the card and leaves at once.
 */
package com.oblaro.controltarjetas.ui.theme.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.diasParaPago
import com.oblaro.controltarjetas.ui.estaPagada
import com.oblaro.controltarjetas.ui.proximaFechaCorte
import com.oblaro.controltarjetas.ui.theme.TarjetaViewModel
import com.oblaro.controltarjetas.ui.theme.toColor
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One Spanish locale serves both the next cut-off date and the month names in the history, so both
 * print in Spanish whatever the device language is.
 */
private val ES = Locale("es")

/**
 * tarjeta only fixes which card to show and serves as a fallback; onBack and onEditClick leave
 * navigation to the caller. Deleting calls eliminar and then onBack without waiting for the delete
 * to finish.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(tarjeta: Tarjeta, viewModel: TarjetaViewModel, onBack: () -> Unit, onEditClick: () -> Unit) {
    // tarjetas is a StateFlow, so there is always a current list to search.
    val tarjetas by viewModel.tarjetas.collectAsState()
    // La tarjeta como está ahora en la base, para que una edición se vea al volver
    val actual = tarjetas.firstOrNull { it.id == tarjeta.id } ?: tarjeta
    // Keying remember on the id keeps one Flow across recompositions; a new Flow each time would
    // restart collection and fall back to the empty initial list.
    val historial by remember(tarjeta.id) { viewModel.getHistorial(tarjeta.id) }.collectAsState(initial = emptyList())
    // Computed from the live card, so a changed payment day shows at once.
    val dias = diasParaPago(actual.diaPago)
    val pagada = estaPagada(actual)
    val colorTarjeta = actual.colorHex.toColor()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detalle") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Regresar") } },
                actions = {
                    IconButton(onClick = onEditClick) { Icon(Icons.Default.Edit, contentDescription = "Editar") }
                    IconButton(onClick = { viewModel.eliminar(actual); onBack() }) { Icon(Icons.Default.Delete, contentDescription = "Eliminar") }
                }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // The header takes the card's own color from colorHex.
                Card(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge, colors = CardDefaults.cardColors(containerColor = colorTarjeta)) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        Text(actual.nombreMostrado, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
                        Text("···· ${actual.ultimosCuatro}", color = Color.White.copy(alpha = 0.85f), fontSize = 16.sp)
                    }
                }
            }
            item {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Dato("Día de corte", "Día ${actual.diaCorte}")
                        Dato("Límite de pago", "Día ${actual.diaPago}")
                        // proximaFechaCorte gives a Calendar, and .time turns it into a Date; with
                        // this pattern a cut-off on the 5th of March prints as "5 de marzo"
                        // followed by the year.
                        Dato("Próximo corte", SimpleDateFormat("d 'de' MMMM yyyy", ES).format(proximaFechaCorte(actual.diaCorte).time))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text("Pago vence", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            InsigniaDias(dias)
                        }
                        // Comes from estaPagada on the live card, not from the pagadaMes field
                        // alone.
                        Dato("Este ciclo", if (pagada) "Pagada" else "Pendiente de pago")
                    }
                }
            }
            item { Text("Historial de pagos", color = MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            // historial starts empty until the first query returns, so this message can show
            // briefly even for a card with payments.
            if (historial.isEmpty()) {
                item { Text("Aún no hay pagos registrados.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
            }
            // Rows keep the DAO's order, newest cycle first.
            items(historial) { registro ->
                Column {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        // mes se guarda como Calendar.MONTH, de 0 a 11
                        Text("${DateFormatSymbols(ES).months[registro.mes].replaceFirstChar { it.uppercase() }} ${registro.anio}", color = MaterialTheme.colorScheme.onSurface)
                        // The first $ is a literal sign. "%.2f" uses the device's default locale,
                        // so 20.25 prints as $20.25 in one locale and as $20,25 in another.
                        Text("$${"%.2f".format(registro.monto)}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f))
                }
            }
            // Leaves room below the last row.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * A row with a label and a bold value; every fact in the info card except the due-date badge uses
 * it.
 */
@Composable
private fun Dato(etiqueta: String, valor: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(etiqueta, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(valor, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }
}
