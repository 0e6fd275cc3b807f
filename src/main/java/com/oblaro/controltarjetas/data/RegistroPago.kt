/*
 * Room entity for one payment record tied to a card; when the parent row in tarjetas is deleted,
 * the cascading foreign key removes its records too.
 */
package com.oblaro.controltarjetas.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
    tableName = "registros_pagos",
    foreignKeys = [
        ForeignKey(
            entity = Tarjeta::class,
            parentColumns = ["id"],
            childColumns = ["tarjetaId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * An id of 0 lets Room assign the key on insert.
 */
data class RegistroPago(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val tarjetaId: Int,
    val monto: Double,
    val mes: Int,      // Mes del movimiento
    val anio: Int,     // Año del movimiento
    val fechaMillis: Long // Fecha exacta para ordenar por antigüedad
)
