/*
 * Concrete Room database for cards and payment records. Room calls createOpenDelegate to get the
 * callbacks it runs when a connection is created, opened or migrated: create both tables, turn on
 * foreign keys, and compare the stored schema with the one the entities expect.
 * createInvalidationTracker names the tables whose writes wake Flow queries. The DAO is built on
 * first use and shared after that.
 */
package com.oblaro.controltarjetas.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class TarjetaDatabase_Impl : TarjetaDatabase() {
  /**
   * lazy creates the DAO once, thread-safely, so every tarjetaDao() call returns the same instance
   * bound to this database.
   */
  private val _tarjetaDao: Lazy<TarjetaDao> = lazy {
    TarjetaDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash passed here is the same value that createAllTables writes into
    // room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "6ec0a7cad188d88396bc07ec76c09c3d", "13828bec72e31d2f38db9dc7d3e38171") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Types and NOT NULL flags must agree with the TableInfo built in onValidateSchema,
        // because validation compares the two; pagadaMes stores the Boolean as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tarjetas` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `banco` TEXT NOT NULL, `alias` TEXT NOT NULL, `ultimosCuatro` TEXT NOT NULL, `diaCorte` INTEGER NOT NULL, `diaPago` INTEGER NOT NULL, `alertas` TEXT NOT NULL, `pagadaMes` INTEGER NOT NULL, `colorHex` TEXT NOT NULL, `mesPagado` INTEGER NOT NULL, `anioPagado` INTEGER NOT NULL)")
        // ON DELETE CASCADE makes SQLite delete a card's payment records along with the card, but
        // only while foreign_keys is ON, which onOpen sets.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `registros_pagos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tarjetaId` INTEGER NOT NULL, `monto` REAL NOT NULL, `mes` INTEGER NOT NULL, `anio` INTEGER NOT NULL, `fechaMillis` INTEGER NOT NULL, FOREIGN KEY(`tarjetaId`) REFERENCES `tarjetas`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps a single hash row however often this runs.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6ec0a7cad188d88396bc07ec76c09c3d')")
      }

      // Drops only the two entity tables and leaves room_master_table in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `tarjetas`")
        connection.execSQL("DROP TABLE IF EXISTS `registros_pagos`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite leaves foreign key enforcement off on each connection by default, so this line is
        // what makes the cascade and the tarjetaId reference take effect.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Starts change tracking so Flow queries such as getTodas run again after writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears full-text-search sync triggers before a migration runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Reads each table's actual columns, foreign keys and indices from the connection and
      // compares them with what the entities expect. On the first mismatch it returns a failure
      // holding both descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsTarjetas: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments: name, SQL type, not-null, primary-key position (1 for id, 0 for every
        // other column) and no default value.
        _columnsTarjetas.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTarjetas.put("banco", TableInfo.Column("banco", "TEXT", true, 0, null, 1))
        _columnsTarjetas.put("alias", TableInfo.Column("alias", "TEXT", true, 0, null, 1))
        _columnsTarjetas.put("ultimosCuatro", TableInfo.Column("ultimosCuatro", "TEXT", true, 0,
            null, 1))
        _columnsTarjetas.put("diaCorte", TableInfo.Column("diaCorte", "INTEGER", true, 0, null, 1))
        _columnsTarjetas.put("diaPago", TableInfo.Column("diaPago", "INTEGER", true, 0, null, 1))
        _columnsTarjetas.put("alertas", TableInfo.Column("alertas", "TEXT", true, 0, null, 1))
        _columnsTarjetas.put("pagadaMes", TableInfo.Column("pagadaMes", "INTEGER", true, 0, null,
            1))
        _columnsTarjetas.put("colorHex", TableInfo.Column("colorHex", "TEXT", true, 0, null, 1))
        _columnsTarjetas.put("mesPagado", TableInfo.Column("mesPagado", "INTEGER", true, 0, null,
            1))
        _columnsTarjetas.put("anioPagado", TableInfo.Column("anioPagado", "INTEGER", true, 0, null,
            1))
        val _foreignKeysTarjetas: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTarjetas: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTarjetas: TableInfo = TableInfo("tarjetas", _columnsTarjetas, _foreignKeysTarjetas,
            _indicesTarjetas)
        val _existingTarjetas: TableInfo = read(connection, "tarjetas")
        // Any difference, such as a missing column or a changed type, ends validation here, so
        // registros_pagos is not checked.
        if (!_infoTarjetas.equals(_existingTarjetas)) {
          return ValidationResult(false, """
              |tarjetas(com.oblaro.controltarjetas.data.Tarjeta).
              | Expected:
              |""".trimMargin() + _infoTarjetas + """
              |
              | Found:
              |""".trimMargin() + _existingTarjetas)
        }
        val _columnsRegistrosPagos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRegistrosPagos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRegistrosPagos.put("tarjetaId", TableInfo.Column("tarjetaId", "INTEGER", true, 0,
            null, 1))
        _columnsRegistrosPagos.put("monto", TableInfo.Column("monto", "REAL", true, 0, null, 1))
        _columnsRegistrosPagos.put("mes", TableInfo.Column("mes", "INTEGER", true, 0, null, 1))
        _columnsRegistrosPagos.put("anio", TableInfo.Column("anio", "INTEGER", true, 0, null, 1))
        _columnsRegistrosPagos.put("fechaMillis", TableInfo.Column("fechaMillis", "INTEGER", true,
            0, null, 1))
        val _foreignKeysRegistrosPagos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Must describe the same cascade as the entity annotation and the CREATE TABLE statement:
        // referenced table, on-delete action, on-update action, local column and parent column.
        _foreignKeysRegistrosPagos.add(TableInfo.ForeignKey("tarjetas", "CASCADE", "NO ACTION",
            listOf("tarjetaId"), listOf("id")))
        val _indicesRegistrosPagos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRegistrosPagos: TableInfo = TableInfo("registros_pagos", _columnsRegistrosPagos,
            _foreignKeysRegistrosPagos, _indicesRegistrosPagos)
        val _existingRegistrosPagos: TableInfo = read(connection, "registros_pagos")
        if (!_infoRegistrosPagos.equals(_existingRegistrosPagos)) {
          return ValidationResult(false, """
              |registros_pagos(com.oblaro.controltarjetas.data.RegistroPago).
              | Expected:
              |""".trimMargin() + _infoRegistrosPagos + """
              |
              | Found:
              |""".trimMargin() + _existingRegistrosPagos)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Names both tables so a write to either one notifies observers; there are no shadow tables or
    // views.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "tarjetas", "registros_pagos")
  }

  public override fun clearAllTables() {
    // The true flag tells Room that foreign keys exist, since registros_pagos references tarjetas,
    // while it deletes all rows from both tables.
    super.performClear(true, "tarjetas", "registros_pagos")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Keyed by the DAO interface so Room can check that the converters it needs have been
    // provided.
    _typeConvertersMap.put(TarjetaDao::class, TarjetaDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * This set and the list from createAutoMigrations both stay empty, because no auto-migrations
   * are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun tarjetaDao(): TarjetaDao = _tarjetaDao.value
}
