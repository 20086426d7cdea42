// Stand-in for the part of anko-sqlite that SAndroidDao calls; no registry serves that library.
// It runs on Android's SQLiteDatabase and binds each {name} of a where clause as a parameter.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteProgram

/** Inserts a row; the row id, or -1 when nothing was written. */
fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
  insert(tableName, null, values.toContentValues())

/** Inserts or replaces a row; the row id, or -1 when nothing was written. */
fun SQLiteDatabase.replace(tableName: String, vararg values: Pair<String, Any?>): Long =
  replace(tableName, null, values.toContentValues())

/** Deletes the rows that match [whereClause]; how many were deleted. */
fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
  val where = WhereClause(whereClause, args)
  return execUpdateDelete("DELETE FROM $tableName${where.sql}", where.values)
}

/** Starts an update of [values]; [UpdateQueryBuilder.exec] runs it. */
fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
  UpdateQueryBuilder(this, tableName, values)

/** Starts a query of [columns], all when none; [SelectQueryBuilder.exec] runs it. */
fun SQLiteDatabase.select(tableName: String, vararg columns: String) =
  SelectQueryBuilder(this, tableName, columns)

enum class SqlOrderDirection { ASC, DESC }

class UpdateQueryBuilder(
  private val db: SQLiteDatabase,
  private val tableName: String,
  private val values: Array<out Pair<String, Any?>>
) {
  private var where = WhereClause("", emptyArray())

  /**
   * Calling whereArgs again replaces the clause here, whereas anko-sqlite throws AnkoException
   * once a selection has been applied.
   */
  fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
    where = WhereClause(select, args)
    return this
  }

  /** Runs the update; how many rows changed. */
  fun exec(): Int {
    val set = values.joinToString(", ") { "`${it.first}` = ?" }
    return db.execUpdateDelete("UPDATE $tableName SET $set${where.sql}", values.map { it.second } + where.values)
  }
}

/** A where clause whose {name} placeholders become ? with the values of those names, in order. */
internal class WhereClause(select: String, args: Array<out Pair<String, Any>>) {
  val values = arrayListOf<Any?>()
  /**
   * anko-sqlite instead writes each value into the SQL text: numbers as digits, booleans as 1 or
   * 0, and other values as quoted strings.
   */
  val condition = Regex("\\{([^}]+)}").replace(select) { match ->
    val name = match.groupValues[1]
    values.add(args.firstOrNull { it.first == name }?.second
        ?: throw IllegalArgumentException("No value for {$name}"))
    "?"
  }
  val sql = if (condition.isBlank()) "" else " WHERE $condition"
}

internal fun SQLiteProgram.bindAll(values: List<Any?>) {
  values.forEachIndexed { index, value -> DatabaseUtils.bindObjectToProgram(this, index + 1, value) }
}

private fun SQLiteDatabase.execUpdateDelete(sql: String, values: List<Any?>): Int =
  compileStatement(sql).use {
    it.bindAll(values)
    it.executeUpdateDelete()
  }

private fun Array<out Pair<String, Any?>>.toContentValues() =
  ContentValues().also { content -> forEach { content.putObject(it.first, it.second) } }
