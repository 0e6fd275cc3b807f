/*
 * Holds one process-wide Room database with cards and payment records; it is built on the first
 * request and handed out after that.
 */
package com.oblaro.controltarjetas.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Tarjeta::class, RegistroPago::class], version = 4, exportSchema = false)
abstract class TarjetaDatabase : RoomDatabase() {
    abstract fun tarjetaDao(): TarjetaDao

    companion object {
        /**
         * Volatile so a thread that reads INSTANCE outside the lock sees a fully published
         * database.
         */
        @Volatile
        private var INSTANCE: TarjetaDatabase? = null

        fun getDatabase(context: Context): TarjetaDatabase {
            return INSTANCE ?: synchronized(this) {
                // Another thread may have built it while this one waited for the lock.
                INSTANCE?.let { return it }
                // Using applicationContext keeps the singleton from holding on to an Activity.
                val instance = Room.databaseBuilder(context.applicationContext, TarjetaDatabase::class.java, "tarjetas_db")
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
