/*
 * Runs the DAO end to end on an in-memory database and prints each result. It points SDatabase at
 * a BookHelper, inserts four books, runs a filtered, ordered and limited query plus an IN count,
 * then updates and deletes by filter. The helper must be assigned first, because SDatabase.use
 * reads it on every call.
 */
package com.lormevio.android.database

import com.lormevio.database.SFilter
import com.lormevio.database.SOrder
import com.lormevio.database.enums.SDirection
import com.lormevio.database.enums.SOps
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 范例，以 Robolectric 为 Android 宿主：mvn -q test -Dtest=BookExample
 */
@RunWith(RobolectricTestRunner::class)
class BookExample {
  @Test
  fun run() {
    SDatabase.helper = BookHelper(RuntimeEnvironment.getApplication())
    val dao = BookDao()
    listOf(
      Book(1, "Dune", "Herbert", 9.5, 412),
      Book(2, "Emma", "Austen", 4.0, 474),
      Book(3, "Ulysses", null, 12.0, 730),
      Book(4, "Walden", "Thoreau", 6.5, 352)
    ).forEach { println("insert ${it.title}: ${dao.insert(it)}") }

    val query = dao.select(listOf(SFilter("price", SOps.GT, 5.0)))
    query.orderArgs.add(SOrder("pages", SDirection.DESC))
    // Three books cost more than 5: Dune (412 pages), Ulysses (730) and Walden (352). Descending
    // pages with count 2 returns Ulysses, then Dune.
    query.count = 2
    println("price > 5, most pages first, 2 rows: ${dao.execQuery(query)}")
    val byAuthor = dao.select(listOf(SFilter("author", SOps.IN, listOf("Austen", "Thoreau"))))
    println("count of books by Austen or Thoreau: ${dao.execCount(byAuthor)}")

    dao.update(Book(price = 10.0), null, listOf(SFilter("id", SOps.EQ, 1)))
    println("after update of book 1: ${dao.execQuery(dao.select(listOf(SFilter("id", SOps.EQ, 1))))}")
    dao.delete(listOf(SFilter("title", SOps.STARTWITH, "W")))
    println("after delete of titles starting with W: ${dao.execQuery(dao.selectAll())}")
  }
}
