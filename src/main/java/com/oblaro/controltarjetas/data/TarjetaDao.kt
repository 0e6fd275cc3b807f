/*
 * Room data access for cards and their payment records. The Flow queries emit again whenever the
 * underlying tables change, and the suspend calls run once inside a coroutine.
 */
package com.oblaro.controltarjetas.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TarjetaDao {
    @Query("SELECT * FROM tarjetas")
    fun getTodas(): Flow<List<Tarjeta>>

    @Query("SELECT * FROM tarjetas")
    suspend fun getTodasSuspend(): List<Tarjeta>
    
    @Insert
    suspend fun insertar(tarjeta: Tarjeta): Long

    @Update
    suspend fun actualizar(tarjeta: Tarjeta)

    @Delete
    suspend fun eliminar(tarjeta: Tarjeta)

    @Insert
    suspend fun insertarRegistro(registro: RegistroPago)

    /**
     * Newest cycle comes first: sorted by year, then month, then exact time within the same month.
     */
    @Query("SELECT * FROM registros_pagos WHERE tarjetaId = :tarjetaId ORDER BY anio DESC, mes DESC, fechaMillis DESC")
    fun getHistorial(tarjetaId: Int): Flow<List<RegistroPago>>

    /**
     * Removes every record of one card in the given month and year, not just a single payment.
     */
    @Query("DELETE FROM registros_pagos WHERE tarjetaId = :tarjetaId AND mes = :mes AND anio = :anio")
    suspend fun eliminarRegistroCiclo(tarjetaId: Int, mes: Int, anio: Int)
}
