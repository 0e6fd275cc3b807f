/*
 * Renders the main screen: a payment progress summary, an optional update banner, a warning for
 * cards due soon, and the list of cards with the nearest unpaid ones first. HomeScreen collects
 * the card list and the update flag from the view model and recomputes each card's paid flag with
 * estaPagada. It derives the counts and the order from that, then draws one TarjetaCard per card.
 * Marking a card paid goes through MontoDialog to get an amount before calling togglePagada, while
 * unmarking calls togglePagada directly. The card waiting for an amount is held in
 * tarjetaPorPagar, which both the list and the dialog read and clear.
 */
package com.oblaro.controltarjetas.ui.theme.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaro.controltarjetas.R
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.UpdateManager
import com.oblaro.controltarjetas.ui.diasParaPago
import com.oblaro.controltarjetas.ui.estaPagada
import com.oblaro.controltarjetas.ui.etiquetaDias
import com.oblaro.controltarjetas.ui.theme.TarjetaViewModel
import com.oblaro.controltarjetas.ui.theme.colorUrgencia
import com.oblaro.controltarjetas.ui.theme.toColor

@Composable
fun HomeScreen(viewModel: TarjetaViewModel, onAgregar: () -> Unit, onDetalle: (Tarjeta) -> Unit) {
    // Collected as state, so any new list or update flag from the view model recomposes the whole
    // screen and recomputes every value derived below.
    val tarjetas by viewModel.tarjetas.collectAsState()
    val hayActualizacion by viewModel.hayNuevaVersion.collectAsState()
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // Non-null only while the amount dialog is open; it holds the card that will be marked paid
    // once an amount is confirmed.
    var tarjetaPorPagar by remember { mutableStateOf<Tarjeta?>(null) }
    // Overrides each card's stored pagadaMes with the result of estaPagada, so every count, the
    // sort order and each card's look use that value rather than the stored one.
    val tarjetasProcesadas = tarjetas.map { it.copy(pagadaMes = estaPagada(it)) }
    if (tarjetaPorPagar != null) {
        // Confirming passes the entered amount to togglePagada for the held card and then closes
        // the dialog; dismissing only clears the held card, so nothing is recorded.
        MontoDialog(
            onDismiss = { tarjetaPorPagar = null },
            onConfirmar = { monto -> tarjetaPorPagar?.let { viewModel.togglePagada(it, monto) }; tarjetaPorPagar = null }
        )
    }
    // False sorts before true, so unpaid cards come first, and within each group cards go in
    // ascending diasParaPago order.
    val ordenadas = tarjetasProcesadas.sortedWith(compareBy({ it.pagadaMes }, { diasParaPago(it.diaPago) }))
    val totalTarjetas = tarjetasProcesadas.size
    val pagadas = tarjetasProcesadas.count { it.pagadaMes }
    // The zero check avoids dividing by zero: with no cards the bar shows 0f. With 3 of 4 paid,
    // progreso is 0.75.
    val progreso = if (totalTarjetas > 0) pagadas.toFloat() / totalTarjetas else 0f
    // Counts only unpaid cards whose diasParaPago value is 3 or less; zero or negative values
    // count too, so they also raise the warning.
    val urgentes = tarjetasProcesadas.count { !it.pagadaMes && diasParaPago(it.diaPago) <= 3 }

    Scaffold(
        floatingActionButton = { FloatingActionButton(onClick = onAgregar, containerColor = MaterialTheme.colorScheme.primary, contentColor = Color.White) { Icon(painter = painterResource(id = R.drawable.ic_launcher_foreground), contentDescription = "Añadir Tarjeta", modifier = Modifier.size(30.dp)) } }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Spacer(Modifier.height(24.dp))
                Text("Mi Resumen", color = MaterialTheme.colorScheme.onSurface, fontSize = 28.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(12.dp))
                Card(modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f))) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            // The heading needs at least one card, because with an empty list
                            // pagadas and totalTarjetas are both 0 and would otherwise read as all
                            // paid.
                            Column { Text(if (pagadas == totalTarjetas && totalTarjetas > 0) "¡Todo al corriente!" else "Progreso de pagos", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold); Text("$pagadas de $totalTarjetas tarjetas pagadas", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
                            // toInt truncates rather than rounds, so 2 of 3 paid gives 0.666… and
                            // shows "66%".
                            Text("${(progreso * 100).toInt()}%", color = MaterialTheme.colorScheme.primary, fontSize = 24.sp, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.height(16.dp))
                        // The lambda form reads progreso when the bar draws, and the value stays
                        // between 0 and 1 because pagadas never exceeds totalTarjetas.
                        LinearProgressIndicator(progress = { progreso }, modifier = Modifier.fillMaxWidth().height(10.dp), color = MaterialTheme.colorScheme.primary, trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), strokeCap = StrokeCap.Round)
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
            // The banner item is present only while the view model's flag is true, so it appears
            // or disappears as the flow emits.
            if (hayActualizacion) {
                item {
                    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("🚀", fontSize = 24.sp); Spacer(Modifier.width(12.dp)); Column(modifier = Modifier.weight(1f)) { Text("¡Nueva versión disponible!", color = MaterialTheme.colorScheme.onTertiaryContainer, fontWeight = FontWeight.Bold); Text("Descarga la última actualización para tener todas las mejoras.", color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.8f), fontSize = 12.sp) }
                            // A URL ending in ".apk" is handed to UpdateManager with the current
                            // context for download and install; any other URL opens through the
                            // platform URI handler. The check is case-sensitive.
                            Button(onClick = { if (viewModel.apkUrl.endsWith(".apk")) { UpdateManager.descargarEInstalar(context, viewModel.apkUrl) } else { uriHandler.openUri(viewModel.apkUrl) } }, shape = MaterialTheme.shapes.medium, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text("Descargar") }
                        }
                    }
                }
            }
            if (urgentes > 0) {
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFF3B30))) {
                        // Picks the singular wording only for exactly one urgent card and the
                        // plural form for any other count.
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) { Text("⚠️", fontSize = 22.sp); Spacer(Modifier.width(12.dp)); Column { Text(if (urgentes == 1) "1 tarjeta vence pronto" else "$urgentes tarjetas vencen pronto", color = Color.White, fontWeight = FontWeight.Bold); Text("Revisa tus pagos pendientes", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp) } }
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }
            // The empty-state message is only added when there are no cards; the items call below
            // then adds nothing, and the bottom spacer is still added.
            if (ordenadas.isEmpty()) { item { Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("💳", fontSize = 48.sp); Spacer(Modifier.height(12.dp)); Text("¡Aún no tienes tarjetas!", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface); Text("Toca + para agregar la primera.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) } } } }
            // Each callback captures the processed copy, so the check reads the pagadaMes value
            // from estaPagada. A paid card is unmarked at once without an amount, while an unpaid
            // card is stored in tarjetaPorPagar, which opens the amount dialog on the next
            // recomposition.
            items(ordenadas) { tarjeta ->
                TarjetaCard(
                    tarjeta = tarjeta,
                    onClick = { onDetalle(tarjeta) },
                    onTogglePagada = {
                        if (tarjeta.pagadaMes) viewModel.togglePagada(
                            tarjeta
                        ) else tarjetaPorPagar = tarjeta
                    }
                )
            }
            // Extra space at the end of the list so the last card can scroll clear of the floating
            // action button.
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
}

/**
 * Draws one card row and reads every paid-dependent style from pagadaMes, which the caller has
 * already recomputed. Clicking the card and clicking its toggle button go to separate callbacks.
 */
@Composable
fun TarjetaCard(tarjeta: Tarjeta, onClick: () -> Unit, onTogglePagada: () -> Unit) {
    // Only shown through InsigniaDias when the card is unpaid; paid cards show the fixed label
    // instead.
    val dias = diasParaPago(tarjeta.diaPago)
    val nombre = tarjeta.nombreMostrado
    val colorTarjeta = tarjeta.colorHex.toColor()
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (tarjeta.pagadaMes) {
                // Paid cards get a fixed light blue; in dark theme it drops to 15% opacity so the
                // light fill does not overpower the dark surface.
                Color(0xFFE1F5FE).copy(alpha = if (isSystemInDarkTheme()) 0.15f else 1f)
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            }
        ),
        elevation = if (tarjeta.pagadaMes) CardDefaults.cardElevation(defaultElevation = 0.dp) else CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // The Box stacks the watermark behind the content row, since the icon is drawn first.
        Box {
            // Marca de agua para tarjetas pagadas
            if (tarjeta.pagadaMes) {
                // The check is shifted 10dp to the right past the end edge and drawn at 8%
                // opacity, so it sits behind the text as a faint mark.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier
                        .size(110.dp)
                        .align(Alignment.CenterEnd)
                        .offset(x = 10.dp)
                        .alpha(0.08f),
                    tint = Color(0xFF0288D1)
                )
            }
            // Min intrinsic height gives the row a bounded height equal to its content, so the
            // side stripe's fillMaxHeight matches the card; without it the stripe has no height to
            // fill.
            Row(modifier = Modifier.height(IntrinsicSize.Min)) {
                // The 6dp stripe uses the card's own color while unpaid and switches to the paid
                // blue once paid.
                Box(modifier = Modifier.fillMaxHeight().width(6.dp).background(if (tarjeta.pagadaMes) Color(0xFF0288D1) else colorTarjeta))
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column {
                            Text(
                                text = nombre,
                                color = if (tarjeta.pagadaMes) Color.Gray else MaterialTheme.colorScheme.onSurface,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold,
                                textDecoration = if (tarjeta.pagadaMes) TextDecoration.LineThrough else TextDecoration.None
                            )
                            // Only the stored last four digits are shown, after a fixed masked
                            // prefix.
                            Text(
                                text = "···· ${tarjeta.ultimosCuatro}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                    alpha = if (tarjeta.pagadaMes) 0.5f else 1f
                                ),
                                fontSize = 13.sp
                            )
                        }
                        // A paid card shows a fixed "Pagada" badge in place of the days-left
                        // badge.
                        if (tarjeta.pagadaMes) {
                            Surface(
                                shape = MaterialTheme.shapes.small,
                                color = Color(0xFF0288D1)
                            ) {
                                Text(
                                    "Pagada",
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                    color = Color.White,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        } else {
                            InsigniaDias(dias)
                        }
                    }
                    // A very faint divider (5% opacity) separates the name row from the dates row,
                    // with equal spacing above and below.
                    Spacer(Modifier.height(12.dp)); HorizontalDivider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)); Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                            // Both dates come straight from the stored day numbers and are printed
                            // as "Día N" with no month.
                            Column { Text("CORTE", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (tarjeta.pagadaMes) 0.5f else 1f), fontSize = 11.sp, fontWeight = FontWeight.Bold); Text("Día ${tarjeta.diaCorte}", color = if (tarjeta.pagadaMes) Color.Gray else colorTarjeta, fontWeight = FontWeight.ExtraBold) }
                            Column { Text("LÍMITE PAGO", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (tarjeta.pagadaMes) 0.5f else 1f), fontSize = 11.sp, fontWeight = FontWeight.Bold); Text("Día ${tarjeta.diaPago}", color = if (tarjeta.pagadaMes) Color.Gray else colorTarjeta, fontWeight = FontWeight.ExtraBold) }
                        }
                        // The label only reflects the current state; what actually happens on
                        // click is decided by the onTogglePagada callback in HomeScreen.
                        TextButton(onClick = onTogglePagada) { Text(if (tarjeta.pagadaMes) "Desmarcar" else "Marcar pagada", color = if (tarjeta.pagadaMes) Color.Gray else colorTarjeta, fontWeight = FontWeight.Bold) }
                    }
                }
            }
        }
    }
}

/** The days-left badge of the home cards and the detail screen. */
@Composable
fun InsigniaDias(dias: Int) {
    // The background comes from colorUrgencia and the label from etiquetaDias. The text is black
    // only when dias is 4 to 7, and white for every other value, including 3 or less and 8 or
    // more.
    Surface(shape = MaterialTheme.shapes.extraLarge, color = colorUrgencia(dias)) { Text(text = etiquetaDias(dias), modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = if (dias <= 7 && dias > 3) Color.Black else Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}
