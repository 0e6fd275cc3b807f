/*
 * Shows a form that creates a new card or edits an existing one, and sends the result to the view
 * model. Each field lives in its own remembered state, seeded from tarjetaAEditar when it is given
 * and from fixed defaults otherwise. The bank menu, colour swatches, text fields, day menus and
 * alert chips change that state, and the preview card redraws from it on each recomposition. On
 * save, the state is packed into a Tarjeta, with alerts joined as comma-separated day counts, and
 * passed to insertar or actualizar depending on the mode. onBack then runs.
 */
package com.oblaro.controltarjetas.ui.theme.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.theme.TarjetaViewModel

// Bancos disponibles
val BANCOS = listOf(
    "BBVA", "Banamex", "Santander", "HSBC", "Banorte",
    "Scotiabank", "Inbursa", "Nu", "Openbank", "Rappi",
    "DiDi Card", "Klar", "Otro"
)

/**
 * Each pair holds the number of days before the due date and its chip label. Only the numbers are
 * stored, joined as text, so the 7, 3, 1 and 0 must stay distinct for the chips to toggle
 * correctly.
 */
val ALERTAS_OPCIONES = listOf(
    7 to "7 días antes",
    3 to "3 días antes",
    1 to "1 día antes",
    0 to "El mismo día"
)

// Color por defecto de cada banco
val COLORES_BANCARIOS = mapOf(
    "BBVA" to "#004481",
    "Banamex" to "#002D72",
    "Santander" to "#EC0000",
    "HSBC" to "#DB0011",
    "Banorte" to "#EB1921",
    "Scotiabank" to "#ED0722",
    "Inbursa" to "#004A99",
    "Nu" to "#820AD1",
    "Openbank" to "#FF0000",
    "Rappi" to "#FF441F",
    "DiDi Card" to "#FF8E03",
    "Klar" to "#1A1A1A",
    "Otro" to "#43A047"
)

/**
 * These are the swatches shown under the bank menu. Several bank defaults, such as Banamex's, are
 * not in this list, so after choosing those banks no swatch shows the check mark until the user
 * taps one.
 */
val PALETA_COLORES = listOf(
    "#43A047", "#004481", "#820AD1", "#EC0000", "#FFD700", "#1A1A1A", "#546E7A"
)

// ── UI ────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AddCardScreen(
    viewModel: TarjetaViewModel,
    onBack: () -> Unit,
    // Si tarjetaAEditar no es null, estamos en modo edición
    tarjetaAEditar: Tarjeta? = null
) {
    // Each remember block reads tarjetaAEditar only on the first composition. If the same screen
    // is later given a different card, these fields keep their old values.
    var banco           by remember { mutableStateOf(tarjetaAEditar?.banco ?: "BBVA") }
    var alias           by remember { mutableStateOf(tarjetaAEditar?.alias ?: "") }
    var ultimos         by remember { mutableStateOf(tarjetaAEditar?.ultimosCuatro ?: "") }
    var diaCorte        by remember { mutableStateOf(tarjetaAEditar?.diaCorte ?: 15) }
    var diaPago         by remember { mutableStateOf(tarjetaAEditar?.diaPago ?: 5) }
    // The !! cannot fail because "BBVA" is a key in COLORES_BANCARIOS. In edit mode the stored
    // colorHex is used instead.
    var colorSeleccionado by remember { mutableStateOf(tarjetaAEditar?.colorHex ?: COLORES_BANCARIOS["BBVA"]!!) }
    // Stored alerts are parsed back from text: "7, 3,1" becomes {7, 3, 1}, and non-numeric pieces
    // are dropped. The default {7, 3, 1} is used only when alertas is null. An empty string splits
    // to [""] and gives an empty set.
    var alertasSeleccionadas by remember {
        mutableStateOf(
            tarjetaAEditar?.alertas?.split(",")?.mapNotNull { it.trim().toIntOrNull() }?.toSet()
                ?: setOf(7, 3, 1)
        )
    }

    // Each dropdown has its own open flag, so opening one menu does not close or affect the
    // others.
    var expandedBanco  by remember { mutableStateOf(false) }
    var expandedCorte  by remember { mutableStateOf(false) }
    var expandedPago   by remember { mutableStateOf(false) }

    // The scaffold's content padding is applied before the horizontal padding, so the form starts
    // below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (tarjetaAEditar == null) "Nueva tarjeta" else "Editar tarjeta") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back arrow only calls onBack. It discards the edits without saving
                        // anything.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Gives a small gap under the top bar on top of the column's 16 dp spacing.
            Spacer(Modifier.height(8.dp))

            // ── Campo: Banco ─────────────────────────────────────────────────
            Text("Banco", fontWeight = FontWeight.SemiBold)
            // onExpandedChange toggles the menu when the read-only field is tapped.
            ExposedDropdownMenuBox(
                expanded = expandedBanco,
                onExpandedChange = { expandedBanco = it }
            ) {
                // The field is read-only and its change callback does nothing. The bank changes
                // only through the menu items below.
                OutlinedTextField(
                    value = banco,
                    onValueChange = { },
                    readOnly = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedBanco)
                    }
                )
                // The menu closes on an outside tap through onDismissRequest, or after a pick.
                ExposedDropdownMenu(
                    expanded = expandedBanco,
                    onDismissRequest = { expandedBanco = false }
                ) {
                    // Choosing a bank also replaces any custom colour with that bank's default.
                    // Every entry in BANCOS has a colour in the map, so the "#43A047" fallback
                    // only applies if the two lists drift apart.
                    BANCOS.forEach { b ->
                        DropdownMenuItem(
                            text = { Text(b) },
                            onClick = {
                                banco = b
                                colorSeleccionado = COLORES_BANCARIOS[b] ?: "#43A047"
                                expandedBanco = false
                            }
                        )
                    }
                }
            }

            // ── Color ─────────────────────────────────────────────────────────
            Text("Color de la tarjeta", fontWeight = FontWeight.SemiBold)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // A swatch counts as selected by exact string match, so the hex text must be
                // written the same way here and in COLORES_BANCARIOS.
                PALETA_COLORES.forEach { hex ->
                    val seleccionado = colorSeleccionado == hex
                    // parseColor turns the hex text into an ARGB int for Compose. A tap stores the
                    // hex string itself, which is what gets saved.
                    Surface(
                        onClick = { colorSeleccionado = hex },
                        modifier = Modifier.size(36.dp),
                        shape = CircleShape,
                        color = Color(android.graphics.Color.parseColor(hex)),
                        border = if (seleccionado) BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface) else null
                    ) {
                        // Only the matching swatch draws the check mark and the outlined border.
                        if (seleccionado) {
                            Box(
                                contentAlignment = Alignment.Center
                            ) {
                                // The check is black only on a "#FFFFFF" swatch and white on every
                                // other colour.
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = if (hex == "#FFFFFF") Color.Black else Color.White
                                )
                            }
                        }
                    }
                }
            }

            // ── Campos: Alias y últimos 4 dígitos ────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The two columns share the row equally through weight(1f).
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With "Otro" the alias is the card's only name, so the label and placeholder
                    // ask for a name instead of an optional alias.
                    Text(
                        if (banco == "Otro") "Nombre de tarjeta" else "Alias (opcional)",
                        fontWeight = FontWeight.SemiBold
                    )
                    // The alias is free text with no limit or filter.
                    OutlinedTextField(
                        value = alias,
                        onValueChange = { alias = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = {
                            Text(if (banco == "Otro") "Ej: Mi Tarjeta" else "Ej: Oro")
                        },
                        singleLine = true
                    )
                }

                // Right half of the row, for the last four digits.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Últimos 4 dígitos", fontWeight = FontWeight.SemiBold)
                    // Input is limited to four digits.
                    OutlinedTextField(
                        value = ultimos,
                        onValueChange = { if (it.length <= 4) ultimos = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("···· ") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }
            }

            // ── Campo: Día de corte ───────────────────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The statement and payment days sit side by side at equal width.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Día de corte", fontWeight = FontWeight.SemiBold)
                    // Works like the bank menu, but over day numbers.
                    ExposedDropdownMenuBox(
                        expanded = expandedCorte,
                        onExpandedChange = { expandedCorte = it }
                    ) {
                        // Shows the chosen number as text, for example "Día 15" by default.
                        OutlinedTextField(
                            value = "Día $diaCorte",
                            onValueChange = { },
                            readOnly = true,
                            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedCorte)
                            }
                        )
                        // All 31 days are offered for every card, whatever the length of the
                        // month.
                        ExposedDropdownMenu(
                            expanded = expandedCorte,
                            onDismissRequest = { expandedCorte = false }
                        ) {
                            (1..31).forEach { dia ->
                                DropdownMenuItem(
                                    text = { Text("Día $dia") },
                                    onClick = { diaCorte = dia; expandedCorte = false }
                                )
                            }
                        }
                    }
                }

                // ── Campo: Día límite de pago ─────────────────────────────────
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The payment day is picked on its own and is not checked against the
                    // statement day.
                    Text("Límite de pago", fontWeight = FontWeight.SemiBold)
                    ExposedDropdownMenuBox(
                        expanded = expandedPago,
                        onExpandedChange = { expandedPago = it }
                    ) {
                        // The default shown for a new card is "Día 5".
                        OutlinedTextField(
                            value = "Día $diaPago",
                            onValueChange = { },
                            readOnly = true,
                            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
                            trailingIcon = {
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedPago)
                            }
                        )
                        // Same 1..31 list as the statement-day menu. A pick closes the menu.
                        ExposedDropdownMenu(
                            expanded = expandedPago,
                            onDismissRequest = { expandedPago = false }
                        ) {
                            (1..31).forEach { dia ->
                                DropdownMenuItem(
                                    text = { Text("Día $dia") },
                                    onClick = { diaPago = dia; expandedPago = false }
                                )
                            }
                        }
                    }
                }
            }

            // ── Alertas ───────────────────────────────────────────────────────
            Text("Alertas", fontWeight = FontWeight.SemiBold)
            // FlowRow wraps the four chips onto extra lines when the width is too narrow for one
            // row.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // A tap removes the day from the set if present, or adds it. The new set replaces
                // the old one, so the state change triggers a recomposition.
                ALERTAS_OPCIONES.forEach { (dias, label) ->
                    val seleccionada = alertasSeleccionadas.contains(dias)
                    // The selected label and icon colours follow the system dark setting through
                    // isSystemInDarkTheme, not the app's colour scheme.
                    FilterChip(
                        selected = seleccionada,
                        onClick = {
                            alertasSeleccionadas = if (seleccionada)
                                alertasSeleccionadas - dias
                            else
                                alertasSeleccionadas + dias
                        },
                        label = { Text(label, fontSize = 12.sp) },
                        leadingIcon = if (seleccionada) {
                            { Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
                        } else null,
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor   = MaterialTheme.colorScheme.primary,
                            selectedLabelColor       = if (isSystemInDarkTheme()) Color.Black else Color.White,
                            selectedLeadingIconColor = if (isSystemInDarkTheme()) Color.Black else Color.White
                        )
                    )
                }
            }

            // ── Vista previa ──────────────────────────────────────────────────
            Card(modifier = Modifier.fillMaxWidth()) {
                // The preview reads the same state as the inputs, so it updates on every keystroke
                // or pick.
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    Text(
                        "Vista previa",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp
                    )
                    // Small gap between the caption and the card name.
                    Spacer(Modifier.height(4.dp))
                    // A temporary Tarjeta is built only to get nombreMostrado. Alertas and
                    // colorHex are left out, so the class must give them defaults.
                    val tarjeta = Tarjeta(
                        banco = banco, alias = alias,
                        ultimosCuatro = ultimos,
                        diaCorte = diaCorte, diaPago = diaPago
                    )
                    // With no digits entered yet, the number shows as "????".
                    Text(
                        "${tarjeta.nombreMostrado} ···· ${ultimos.ifEmpty { "????" }}",
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                    // Echoes the two chosen days, for example "Corte día 15 · Pago día 5" for a
                    // new card.
                    Text(
                        "Corte día $diaCorte · Pago día $diaPago",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                }
            }

            // ── Botón guardar ─────────────────────────────────────────────────
            Button(
                onClick = {
                    if (tarjetaAEditar == null) {
                        // The button is enabled only when ultimos holds exactly four digits, so no
                        // shorter value reaches insertar. Alerts are joined in the set's iteration
                        // order: {7, 3, 1} saves "7,3,1", but turning 3 off and on again saves
                        // "7,1,3".
                        viewModel.insertar(
                            Tarjeta(
                                banco = banco, alias = alias,
                                ultimosCuatro = ultimos,
                                diaCorte = diaCorte, diaPago = diaPago,
                                alertas = alertasSeleccionadas.joinToString(","),
                                colorHex = colorSeleccionado
                            )
                        )
                    } else {
                        // copy keeps every field not listed here from the card being edited, and
                        // replaces only the fields the form controls.
                        viewModel.actualizar(
                            tarjetaAEditar.copy(
                                banco = banco, alias = alias,
                                ultimosCuatro = ultimos,
                                diaCorte = diaCorte, diaPago = diaPago,
                                alertas = alertasSeleccionadas.joinToString(","),
                                colorHex = colorSeleccionado
                            )
                        )
                    }
                    onBack()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = ultimos.length == 4
            ) {
                // The button label follows the same mode check as the top bar title.
                Text(
                    if (tarjetaAEditar == null) "Guardar tarjeta" else "Actualizar cambios",
                    fontSize = 16.sp
                )
            }

            // Bottom space so the button is not flush with the screen edge when scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
