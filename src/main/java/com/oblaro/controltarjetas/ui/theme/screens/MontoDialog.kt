/*
 * A dialog owns the typed text as its only state, parses it on each recomposition, and hands the
 * parsed amount to onConfirmar.
 */
package com.oblaro.controltarjetas.ui.theme.screens

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Pide el monto pagado. Confirmar solo se habilita con un número; la coma decimal también vale.
 */
@Composable
fun MontoDialog(onDismiss: () -> Unit, onConfirmar: (Double) -> Unit) {
    // remember keeps the text only while the dialog is shown, so each opening starts empty.
    var texto by remember { mutableStateOf("") }
    // Commas become dots before parsing: "12,5" gives 12.5, while "" or "1,2,3" give null and keep
    // Confirmar disabled.
    val monto = texto.replace(',', '.').toDoubleOrNull()
    // Confirmar only calls onConfirmar; hiding the dialog is left to the caller, as are outside
    // taps and Cancelar through onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("¿Cuánto pagaste?") },
        text = {
            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it },
                label = { Text("Monto") },
                prefix = { Text("$") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        },
        confirmButton = { TextButton(onClick = { monto?.let(onConfirmar) }, enabled = monto != null) { Text("Confirmar") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}
