/*
 * Runs the SQL in a text stream one statement at a time, treating a line that ends with a
 * semicolon as the end of a statement.
 */
package com.lormevio.android.database.extensions

import android.database.sqlite.SQLiteDatabase
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Execute SQL statements from a stream
 */
@Suppress("unused")
fun SQLiteDatabase.execSQL(input: InputStream)
{
    val reader  = InputStreamReader(input)
    val sqlBuilder  = StringBuilder()

    for (line in reader.readLines()) {
        if (!line.trim().startsWith("/*")) {
            sqlBuilder.append('\n' + line)
            if (line.trim().endsWith(";")) {
                // Calls the String overload; trailing text with no closing semicolon is never run.
                execSQL(sqlBuilder.toString())
                sqlBuilder.delete(0, sqlBuilder.length)
            }
        }
    }
}
