package com.oblaro.controltarjetas.ui.theme

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.oblaro.controltarjetas.R
import com.oblaro.controltarjetas.data.RegistroPago
import com.oblaro.controltarjetas.data.Tarjeta
import com.oblaro.controltarjetas.data.TarjetaDatabase
import com.oblaro.controltarjetas.notificaciones.NotificationHelper
import com.oblaro.controltarjetas.ui.estaPagada
import com.oblaro.controltarjetas.ui.obtenerCicloActual
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TarjetaViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = TarjetaDatabase.getDatabase(application).tarjetaDao()

    val tarjetas: StateFlow<List<Tarjeta>> =
        dao.getTodas().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _hayNuevaVersion = MutableStateFlow(false)
    val hayNuevaVersion: StateFlow<Boolean> = _hayNuevaVersion

    val apkUrl: String = application.getString(R.string.url_apk)

    init {
        // Una sola vez al iniciar y fuera del hilo principal
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val versionApp = application.packageManager.getPackageInfo(application.packageName, 0).versionName
                _hayNuevaVersion.value = textoRemoto(application.getString(R.string.url_version)) != versionApp
            } catch (e: Exception) {
                // Sin respuesta el aviso queda apagado
            }
        }
    }

    fun getHistorial(tarjetaId: Int): Flow<List<RegistroPago>> = dao.getHistorial(tarjetaId)

    fun insertar(tarjeta: Tarjeta) {
        viewModelScope.launch {
            // Las alertas usan el id real que la base le dio a la tarjeta
            val id = dao.insertar(tarjeta).toInt()
            NotificationHelper.programarAlertas(getApplication(), tarjeta.copy(id = id))
        }
    }

    fun actualizar(tarjeta: Tarjeta) {
        viewModelScope.launch {
            dao.actualizar(tarjeta)
            NotificationHelper.programarAlertas(getApplication(), tarjeta)
        }
    }

    fun eliminar(tarjeta: Tarjeta) {
        viewModelScope.launch {
            NotificationHelper.cancelarAlertas(getApplication(), tarjeta)
            // Su historial se borra en cascada
            dao.eliminar(tarjeta)
        }
    }

    /**
     * Una tarjeta pagada en este ciclo se desmarca y se borran los registros del ciclo; si no, se
     * marca pagada en el ciclo de obtenerCicloActual y se guarda el monto.
     */
    fun togglePagada(tarjeta: Tarjeta, monto: Double = 0.0) {
        viewModelScope.launch {
            val (mes, anio) = obtenerCicloActual(tarjeta.diaCorte)
            val actualizada = if (estaPagada(tarjeta)) {
                dao.eliminarRegistroCiclo(tarjeta.id, mes, anio)
                tarjeta.copy(pagadaMes = false, mesPagado = -1, anioPagado = -1)
            } else {
                dao.insertarRegistro(
                    RegistroPago(tarjetaId = tarjeta.id, monto = monto, mes = mes, anio = anio, fechaMillis = System.currentTimeMillis())
                )
                tarjeta.copy(pagadaMes = true, mesPagado = mes, anioPagado = anio)
            }
            dao.actualizar(actualizada)
            NotificationHelper.programarAlertas(getApplication(), actualizada)
        }
    }
}
