/*
 * Checks the stream execSQL extension on an in-memory database. The script holds a comment line
 * left open, statements that span lines and a final statement with no closing ';'. Only the
 * statements ended by ';' must run.
 */
package com.lormevio.android.database.extensions

import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSQLiteDatabaseExtensionTest {
  @Test
  fun execSQLRunsEachStatementAndSkipsCommentLines() {
    val script = """
      /* a comment line left open
      CREATE TABLE t (
        n INTEGER
      );
      INSERT INTO t
        VALUES (1);
      INSERT INTO t VALUES (2);
      INSERT INTO t VALUES (3)
    """.trimIndent()
    // Inserting 1 and 2 gives a sum of 3; running the final insert as well would give 6.
    SQLiteDatabase.create(null).use { db ->
      db.execSQL(script.byteInputStream())
      // The last statement has no ';' and is not run.
      assertEquals(3L, DatabaseUtils.longForQuery(db, "SELECT sum(n) FROM t", null))
    }
  }
}
