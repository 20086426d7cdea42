// Stand-in for anko-sqlite's query builder and row parsers, as far as SAndroidDao calls them.
package org.jetbrains.anko.db

import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteQueryBuilder

class SelectQueryBuilder(
  private val db: SQLiteDatabase,
  private val tableName: String,
  private val columns: Array<out String>
) {
  private var where = WhereClause("", emptyArray())
  private val orderBy = arrayListOf<String>()
  private var distinct = false
  private var limit: String? = null

  /**
   * Calling whereArgs again replaces the clause here, whereas anko-sqlite throws AnkoException
   * once a selection has been applied.
   */
  fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
    where = WhereClause(select, args)
    return this
  }

  fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
    orderBy.add("$value ${direction.name}")
    return this
  }

  fun distinct(): SelectQueryBuilder {
    distinct = true
    return this
  }

  fun limit(count: Int): SelectQueryBuilder {
    limit = "$count"
    return this
  }

  fun limit(offset: Int, count: Int): SelectQueryBuilder {
    limit = "$offset, $count"
    return this
  }

  /** Runs the query and hands its cursor to [f], closing it after. */
  fun <T> exec(f: Cursor.() -> T): T {
    val sql = SQLiteQueryBuilder.buildQueryString(distinct, tableName, columns.takeIf { it.isNotEmpty() },
        where.condition.ifBlank { null }, null, null, orderBy.joinToString(", ").ifEmpty { null }, limit)
    val factory = SQLiteDatabase.CursorFactory { _, driver, editTable, query ->
      query.bindAll(where.values)
      SQLiteCursor(driver, editTable, query)
    }
    return db.rawQueryWithFactory(factory, sql, null, tableName).use(f)
  }
}

/** Turns one row, given as its values in column order, into a [T]. */
interface RowParser<out T> {
  fun parseRow(columns: Array<Any?>): T
}

/** Turns one row, given as column name to value, into a [T]. */
interface MapRowParser<out T> {
  fun parseRow(columns: Map<String, Any?>): T
}

/** Parses the one row of the cursor; fails when it has another number of rows. */
fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T {
  if (count != 1) throw SQLiteException("parseSingle accepts only cursors with a single entry")
  moveToFirst()
  return parser.parseRow(Array(columnCount) { value(it) })
}

/** Parses every row of the cursor. */
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> {
  val list = ArrayList<T>(count)
  while (moveToNext()) {
    list.add(parser.parseRow((0 until columnCount).associate { getColumnName(it) to value(it) }))
  }
  return list
}

private fun Cursor.value(index: Int): Any? = when (getType(index)) {
  Cursor.FIELD_TYPE_NULL -> null
  Cursor.FIELD_TYPE_INTEGER -> getLong(index)
  Cursor.FIELD_TYPE_FLOAT -> getDouble(index)
  Cursor.FIELD_TYPE_STRING -> getString(index)
  else -> getBlob(index)
}
