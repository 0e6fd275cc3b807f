package com.oblaro.controltarjetas

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.ui.theme.ControlTarjetasTheme
import com.oblaro.controltarjetas.ui.theme.TarjetaViewModel
import com.oblaro.controltarjetas.ui.theme.screens.AddCardScreen
import com.oblaro.controltarjetas.ui.theme.screens.DetailScreen
import com.oblaro.controltarjetas.ui.theme.screens.HomeScreen

class MainActivity : ComponentActivity() {
    private val viewModel: TarjetaViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Desde Android 13 las notificaciones de pago necesitan permiso
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent { ControlTarjetasTheme { AppNavigation(viewModel) } }
    }
}

@Composable
fun AppNavigation(viewModel: TarjetaViewModel) {
    var pantalla by remember { mutableStateOf("home") }
    // Also marks edit versus new: a non-null card while on "agregar" means editing, and the add
    // button clears it so the form opens empty.
    var tarjetaSeleccionada by remember { mutableStateOf<Tarjeta?>(null) }

    // ESTA función maneja el botón "Atrás" físico del celular
    BackHandler(enabled = pantalla != "home") {
        // There is no "home" branch, because the handler is off on home and the system back button
        // acts normally there.
        when (pantalla) {
            "agregar" -> {
                // Si estabas editando, regresa al detalle; si era nueva, a inicio
                pantalla = if (tarjetaSeleccionada != null) "detalle" else "home"
            }
            "detalle" -> {
                // Regresa siempre al inicio desde el detalle
                pantalla = "home"
            }
        }
    }

    // Any other screen name draws nothing.
    when (pantalla) {
        "home" -> HomeScreen(
            viewModel = viewModel,
            onAgregar = {
                tarjetaSeleccionada = null
                pantalla = "agregar"
            },
            onDetalle = { tarjeta ->
                tarjetaSeleccionada = tarjeta
                pantalla = "detalle"
            }
        )

        "agregar" -> AddCardScreen(
            viewModel = viewModel,
            onBack = {
                // Al hacer clic en el botón visual, regresa al detalle si estaba editando
                pantalla = if (tarjetaSeleccionada != null) "detalle" else "home"
            },
            tarjetaAEditar = tarjetaSeleccionada
        )

        "detalle" -> {
            // Only the card tap opens "detalle" and it always sets a card first; if the card were
            // null, this screen would draw nothing.
            tarjetaSeleccionada?.let { card ->
                DetailScreen(
                    tarjeta = card,
                    viewModel = viewModel,
                    onBack = {
                        // Al dar clic en el botón de regresar, vuelve al home
                        pantalla = "home"
                    },
                    onEditClick = {
                        // No cambies tarjetaSeleccionada aquí, para que sepa que estamos editando
                        pantalla = "agregar"
                    }
                )
            }
        }
    }
}
