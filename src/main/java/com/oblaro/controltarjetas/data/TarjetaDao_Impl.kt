/*
 * Implements TarjetaDao on a RoomDatabase for the tarjetas and registros_pagos tables. Writes run
 * in performSuspending as write transactions and go through per-entity adapters, whose SQL and
 * bind order must match column by column. bindTarjeta feeds both the card insert and the card
 * update. Reads either return a Flow from createFlow, which re-runs its query whenever a listed
 * table changes, or run once. Every prepared statement is closed in a finally block after its rows
 * are read, and leerTarjetas is the one mapping from tarjetas rows to Tarjeta for both card reads.
 */
package com.oblaro.controltarjetas.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and builds its four statement adapters once, at construction; each DAO
 * method just picks an adapter or a query and hands it a connection.
 */
@Suppress("UNCHECKED_CAST")
public class TarjetaDao_Impl(
  __db: RoomDatabase,
) : TarjetaDao {
  /**
   * Every call goes through this handle, which supplies the connection used by the adapters and
   * the queries.
   */
  private val __db: RoomDatabase = __db

  /**
   * An id of 0 goes in as NULL (nullif), so SQLite gives the new row its own id.
   */
  private val __insertAdapterOfTarjeta: EntityInsertAdapter<Tarjeta> = object :
      EntityInsertAdapter<Tarjeta>() {
    // OR ABORT makes a constraint failure throw and undo just this statement, so insertar reports
    // the error to its caller.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `tarjetas` (`id`,`banco`,`alias`,`ultimosCuatro`,`diaCorte`,`diaPago`,`alertas`,`pagadaMes`,`colorHex`,`mesPagado`,`anioPagado`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    // Shares bindTarjeta with the update, so the eleven placeholders here follow the same column
    // order.
    protected override fun bind(statement: SQLiteStatement, entity: Tarjeta) {
      bindTarjeta(statement, entity)
    }
  }

  /**
   * Uses the same nullif rule for the id; tarjetaId has to name an existing card, since DatosTest
   * expects an insert with tarjetaId 999 to fail.
   */
  private val __insertAdapterOfRegistroPago: EntityInsertAdapter<RegistroPago> = object :
      EntityInsertAdapter<RegistroPago>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `registros_pagos` (`id`,`tarjetaId`,`monto`,`mes`,`anio`,`fechaMillis`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: RegistroPago) {
      statement.bindLong(1, entity.id.toLong())
      statement.bindLong(2, entity.tarjetaId.toLong())
      // monto is stored as a REAL, so an amount such as 20.25 comes back as the same Double.
      statement.bindDouble(3, entity.monto)
      statement.bindLong(4, entity.mes.toLong())
      statement.bindLong(5, entity.anio.toLong())
      // fechaMillis is already a Long and is bound as is.
      statement.bindLong(6, entity.fechaMillis)
    }
  }

  /**
   * Only the id is read from the entity, so any Tarjeta with the right id deletes the row,
   * whatever its other fields hold.
   */
  private val __deleteAdapterOfTarjeta: EntityDeleteOrUpdateAdapter<Tarjeta> = object :
      EntityDeleteOrUpdateAdapter<Tarjeta>() {
    protected override fun createQuery(): String = "DELETE FROM `tarjetas` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Tarjeta) {
      statement.bindLong(1, entity.id.toLong())
    }
  }

  /**
   * Binds every column in order, then the id once more for the WHERE clause.
   */
  private val __updateAdapterOfTarjeta: EntityDeleteOrUpdateAdapter<Tarjeta> = object :
      EntityDeleteOrUpdateAdapter<Tarjeta>() {
    // Rows are matched by the entity's id; if no row has it, nothing changes and no error is
    // raised.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `tarjetas` SET `id` = ?,`banco` = ?,`alias` = ?,`ultimosCuatro` = ?,`diaCorte` = ?,`diaPago` = ?,`alertas` = ?,`pagadaMes` = ?,`colorHex` = ?,`mesPagado` = ?,`anioPagado` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Tarjeta) {
      bindTarjeta(statement, entity)
      statement.bindLong(12, entity.id.toLong())
    }
  }

  /**
   * Fills placeholders 1 to 11 in the exact order of the column lists in both the INSERT and the
   * UPDATE, so adding or moving a column means changing both queries and this method together.
   */
  private fun bindTarjeta(statement: SQLiteStatement, entity: Tarjeta) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.banco)
    statement.bindText(3, entity.alias)
    statement.bindText(4, entity.ultimosCuatro)
    statement.bindLong(5, entity.diaCorte.toLong())
    statement.bindLong(6, entity.diaPago.toLong())
    statement.bindText(7, entity.alertas)
    // Booleans are stored as 0 or 1.
    statement.bindLong(8, if (entity.pagadaMes) 1L else 0L)
    statement.bindText(9, entity.colorHex)
    // mesPagado and anioPagado are stored as given, including the -1 the view model writes when a
    // card is marked unpaid.
    statement.bindLong(10, entity.mesPagado.toLong())
    statement.bindLong(11, entity.anioPagado.toLong())
  }

  /**
   * insertAndReturnId gives the rowid SQLite assigned, which the view model turns into the card's
   * id.
   */
  public override suspend fun insertar(tarjeta: Tarjeta): Long = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfTarjeta.insertAndReturnId(_connection, tarjeta)
  }

  /**
   * Runs as a write transaction; changing tarjetas here makes every getTodas flow emit again.
   */
  public override suspend fun actualizar(tarjeta: Tarjeta): Unit = performSuspending(__db, false,
      true) { _connection ->
    __updateAdapterOfTarjeta.handle(_connection, tarjeta)
  }

  public override suspend fun eliminar(tarjeta: Tarjeta): Unit = performSuspending(__db, false,
      true) { _connection ->
    __deleteAdapterOfTarjeta.handle(_connection, tarjeta)
  }

  /**
   * The new row's id is not returned.
   */
  public override suspend fun insertarRegistro(registro: RegistroPago): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRegistroPago.insert(_connection, registro)
  }

  /**
   * Emits the full list on collection and again after each change to tarjetas; with no ORDER BY,
   * rows come in whatever order SQLite returns them.
   */
  public override fun getTodas(): Flow<List<Tarjeta>> = createFlow(__db, false,
      arrayOf("tarjetas")) { _connection ->
    leerTarjetas(_connection.prepare("SELECT * FROM tarjetas"))
  }

  /**
   * The same query, read once on a read-only connection without a transaction, for callers that
   * need a snapshot rather than a stream.
   */
  public override suspend fun getTodasSuspend(): List<Tarjeta> = performSuspending(__db, true,
      false) { _connection ->
    leerTarjetas(_connection.prepare("SELECT * FROM tarjetas"))
  }

  /**
   * Newest cycle first: rows sort by year, then month, then fechaMillis, all descending. With (11,
   * 2025), (0, 2026, 2) and (0, 2026, 3), the order is the last, then the second, then the first,
   * as DatosTest checks.
   */
  public override fun getHistorial(tarjetaId: Int): Flow<List<RegistroPago>> {
    val _sql: String =
        "SELECT * FROM registros_pagos WHERE tarjetaId = ? ORDER BY anio DESC, mes DESC, fechaMillis DESC"
    return createFlow(__db, false, arrayOf("registros_pagos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind sits inside the block, so every re-run after a table change binds the id again
        // on a fresh statement.
        _stmt.bindLong(1, tarjetaId.toLong())
        // Columns are found by name, so the order in which SELECT * returns them does not matter;
        // a missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTarjetaId: Int = getColumnIndexOrThrow(_stmt, "tarjetaId")
        val _columnIndexOfMonto: Int = getColumnIndexOrThrow(_stmt, "monto")
        val _columnIndexOfMes: Int = getColumnIndexOrThrow(_stmt, "mes")
        val _columnIndexOfAnio: Int = getColumnIndexOrThrow(_stmt, "anio")
        val _columnIndexOfFechaMillis: Int = getColumnIndexOrThrow(_stmt, "fechaMillis")
        val _result: MutableList<RegistroPago> = mutableListOf()
        // step() returns false once the rows run out, so a card with no payments yields an empty
        // list.
        while (_stmt.step()) {
          _result.add(RegistroPago(
            id = _stmt.getLong(_columnIndexOfId).toInt(),
            tarjetaId = _stmt.getLong(_columnIndexOfTarjetaId).toInt(),
            monto = _stmt.getDouble(_columnIndexOfMonto),
            mes = _stmt.getLong(_columnIndexOfMes).toInt(),
            anio = _stmt.getLong(_columnIndexOfAnio).toInt(),
            fechaMillis = _stmt.getLong(_columnIndexOfFechaMillis)
          ))
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every payment recorded for the card in that month and year; if none match, that is not
   * an error.
   */
  public override suspend fun eliminarRegistroCiclo(
    tarjetaId: Int,
    mes: Int,
    anio: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement =
        _connection.prepare("DELETE FROM registros_pagos WHERE tarjetaId = ? AND mes = ? AND anio = ?")
    try {
      _stmt.bindLong(1, tarjetaId.toLong())
      _stmt.bindLong(2, mes.toLong())
      _stmt.bindLong(3, anio.toLong())
      // A DELETE needs a single step to run.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reads every row of a SELECT * FROM tarjetas statement, then closes it.
   */
  private fun leerTarjetas(_stmt: SQLiteStatement): List<Tarjeta> {
    // Uses the same column lookup by name as getHistorial, so the statement may come from either
    // card read.
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfBanco: Int = getColumnIndexOrThrow(_stmt, "banco")
      val _columnIndexOfAlias: Int = getColumnIndexOrThrow(_stmt, "alias")
      val _columnIndexOfUltimosCuatro: Int = getColumnIndexOrThrow(_stmt, "ultimosCuatro")
      val _columnIndexOfDiaCorte: Int = getColumnIndexOrThrow(_stmt, "diaCorte")
      val _columnIndexOfDiaPago: Int = getColumnIndexOrThrow(_stmt, "diaPago")
      val _columnIndexOfAlertas: Int = getColumnIndexOrThrow(_stmt, "alertas")
      val _columnIndexOfPagadaMes: Int = getColumnIndexOrThrow(_stmt, "pagadaMes")
      val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
      val _columnIndexOfMesPagado: Int = getColumnIndexOrThrow(_stmt, "mesPagado")
      val _columnIndexOfAnioPagado: Int = getColumnIndexOrThrow(_stmt, "anioPagado")
      val _result: MutableList<Tarjeta> = mutableListOf()
      while (_stmt.step()) {
        // pagadaMes reads back true for any nonzero stored value and false for zero, the reverse
        // of the 1 or 0 that bindTarjeta writes.
        _result.add(Tarjeta(
          id = _stmt.getLong(_columnIndexOfId).toInt(),
          banco = _stmt.getText(_columnIndexOfBanco),
          alias = _stmt.getText(_columnIndexOfAlias),
          ultimosCuatro = _stmt.getText(_columnIndexOfUltimosCuatro),
          diaCorte = _stmt.getLong(_columnIndexOfDiaCorte).toInt(),
          diaPago = _stmt.getLong(_columnIndexOfDiaPago).toInt(),
          alertas = _stmt.getText(_columnIndexOfAlertas),
          pagadaMes = _stmt.getLong(_columnIndexOfPagadaMes).toInt() != 0,
          colorHex = _stmt.getText(_columnIndexOfColorHex),
          mesPagado = _stmt.getLong(_columnIndexOfMesPagado).toInt(),
          anioPagado = _stmt.getLong(_columnIndexOfAnioPagado).toInt()
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * No type converters are needed, since every column is bound as an integer, a real or text.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
