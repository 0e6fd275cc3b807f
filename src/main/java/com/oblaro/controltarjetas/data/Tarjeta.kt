/*
 * Room entity for a card, plus a display name computed from banco and alias that has no backing
 * field and so gets no column.
 */
package com.oblaro.controltarjetas.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tarjetas")
data class Tarjeta(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val banco: String,
    val alias: String = "",
    val ultimosCuatro: String,
    val diaCorte: Int,
    val diaPago: Int,
    val alertas: String = "7,3,1",
    val pagadaMes: Boolean = false,
    val colorHex: String = "#43A047",
    val mesPagado: Int = -1,
    val anioPagado: Int = -1
) {
    /**
     * Example: banco "Otro" with alias "" gives "Otro"; banco "Banco A" with alias "Oro" gives
     * "Banco A Oro".
     */
    val nombreMostrado: String
        get() = if (banco == "Otro") {
            alias.ifEmpty { "Otro" }
        } else {
            if (alias.isEmpty()) banco else "$banco $alias"
        }
}
