/*
 * Checks SAndroidDao on a fresh in-memory database: setUp installs a new BookHelper and inserts
 * Dune, Emma and Ulysses, so each test starts from those rows. ids() reduces a query to its sorted
 * ids.
 */
package com.lormevio.android.database

import com.lormevio.base.exceptions.SFieldNotFoundException
import com.lormevio.database.SFilter
import com.lormevio.database.SOrder
import com.lormevio.database.enums.SDirection
import com.lormevio.database.enums.SOps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SAndroidDaoTest {
  private val dao = BookDao()
  private val dune = Book(1, "Dune", "Herbert", 9.5, 412)
  private val emma = Book(2, "Emma", "Austen", 4.0, 474)
  private val ulysses = Book(3, "Ulysses", null, null, 730)

  @Before
  fun setUp() {
    SDatabase.helper = BookHelper(RuntimeEnvironment.getApplication())
    listOf(dune, emma, ulysses).forEach { assertTrue(dao.insert(it)) }
  }

  private fun ids(vararg filters: SFilter) = dao.execQuery(dao.select(filters.toList())).map { it.id }.sortedBy { it }

  @Test
  fun insertSkipsNullsAndAnswersFalseWhenNoRowIsWritten() {
    // The null author is left out, so the schema's default stands.
    assertEquals(listOf(dune, emma, ulysses.copy(author = "anonymous")), dao.execQuery(dao.selectAll()))
    // Id 1 already exists, so the insert answers false instead of throwing.
    assertFalse(dao.insert(Book(1, "Other")))
    // A book with only an id is not written either, as the unchanged count of 3 confirms.
    assertFalse(dao.replace(Book(5)))
    assertEquals(3L, dao.execCount(dao.selectAll()))
  }

  @Test
  fun replaceInsertsOrReplaces() {
    assertTrue(dao.replace(Book(1, "Dune Messiah")))
    assertTrue(dao.replace(Book(4, "Walden")))
    // The replaced row is written anew, so its author falls back to the default.
    assertEquals(listOf(Book(1, "Dune Messiah", "anonymous"), Book(4, "Walden", "anonymous")),
        dao.execQuery(dao.select(listOf(SFilter("id", SOps.IN, listOf(1, 4))))))
  }

  @Test
  fun deleteRemovesMatchingRowsThenAll() {
    // IN needs a list as its value; a bare Int fails with ClassCastException.
    assertThrows(ClassCastException::class.java) { dao.delete(listOf(SFilter("id", SOps.IN, 1))) }
    // Filters name the property, so pages works even though the column is page_count. Emma (474)
    // and Ulysses (730) are deleted, leaving Dune (412).
    assertTrue(dao.delete(listOf(SFilter("pages", SOps.GT, 420))))
    assertEquals(listOf(1), ids())
    assertTrue(dao.deleteAll())
    assertEquals(0L, dao.execCount(dao.selectAll()))
  }

  @Test
  fun updateWritesNonNullOrProjectedColumns() {
    // With no projection only non-null properties are written, so Dune changes only its title.
    assertTrue(dao.update(Book(title = "Dune II"), null, listOf(SFilter("id", SOps.EQ, 1))))
    // A projection writes the listed columns even when they are null. " Author" still finds author
    // despite the space and the capital, so Emma's author becomes null and the price of 1.0 is not
    // written.
    assertTrue(dao.update(Book(price = 1.0), arrayListOf(" Author"), listOf(SFilter("id", SOps.EQ, 2))))
    assertThrows(SFieldNotFoundException::class.java) { dao.update(Book(title = "Lost"), arrayListOf("nope"), listOf()) }
    assertEquals(listOf(dune.copy(title = "Dune II"), emma.copy(author = null)), dao.execQuery(dao.select(listOf(SFilter("id", SOps.LT, 3)))))
  }

  @Test
  fun selectAppliesEachOperator() {
    val eq1 = SFilter("id", SOps.EQ, 1)
    // All filters in one list must hold. In the last case, pages > 400 AND price < 5.0 leaves
    // Emma, OR id = 1 adds Dune, and IN (2, 3) keeps only Emma. Ulysses's null price fails GT and
    // GTE.
    val cases = mapOf(
      listOf(SFilter("title", SOps.EQ, "Emma")) to listOf(2),
      listOf(SFilter("title", SOps.NE, "Emma")) to listOf(1, 3),
      listOf(SFilter("price", SOps.GT, 4.0)) to listOf(1),
      listOf(SFilter("price", SOps.GTE, 4.0)) to listOf(1, 2),
      listOf(SFilter("pages", SOps.LT, 474)) to listOf(1),
      listOf(SFilter("pages", SOps.LTE, 474)) to listOf(1, 2),
      listOf(SFilter("title", SOps.CONTAIN, "ly")) to listOf(3),
      listOf(SFilter("title", SOps.STARTWITH, "Du")) to listOf(1),
      listOf(SFilter("title", SOps.ENDWITH, "ma")) to listOf(2),
      listOf(SFilter("price", SOps.ISNULL)) to listOf(3),
      listOf(SFilter("id", SOps.IN, listOf(1, 3)), SFilter("author", SOps.EQ, "anonymous")) to listOf(3),
      listOf(SFilter(eq1, SOps.NOT)) to listOf(2, 3),
      listOf(SFilter(eq1, SOps.OR, SFilter("id", SOps.EQ, 3))) to listOf(1, 3),
      listOf(SFilter(SFilter(SFilter("pages", SOps.GT, 400), SOps.AND, SFilter("price", SOps.LT, 5.0)), SOps.OR, eq1),
          SFilter("id", SOps.IN, listOf(2, 3))) to listOf(2)
    )
    cases.forEach { (filters, expected) -> assertEquals(filters.map { it.opt }.toString(), expected, ids(*filters.toTypedArray())) }
  }

  @Test
  fun selectAppliesOrderLimitDistinctAndTable() {
    val query = dao.selectAll()
    query.orderArgs.add(SOrder("pages", SDirection.DESC))
    assertEquals(listOf(3, 2, 1), dao.execQuery(query).map { it.id })
    query.count = 2
    // Offset 1 skips Ulysses, and count 2 keeps the next two.
    query.offset = 1
    assertEquals(listOf(2, 1), dao.execQuery(query).map { it.id })
    // SQLite sorts NULL before numbers in ascending order, so Ulysses's null price leads, then
    // Emma's 4.0. With the offset cleared, count 2 applies alone.
    query.orderArgs[0] = SOrder("price", SDirection.ASC)
    query.offset = null
    assertEquals(listOf(3, 2), dao.execQuery(query).map { it.id })

    val archive = dao.selectAll()
    archive.tableName = "book_archive"
    assertEquals(2, dao.execQuery(archive).size)
    // Under distinct, the archive's two rows collapse into the single Book(9, "Archived").
    archive.isDistinct = true
    assertEquals(listOf(Book(9, "Archived")), dao.execQuery(archive))
  }

  @Test
  fun orderByPropertyWithoutColumnThrows() {
    val query = dao.selectAll()
    query.orderArgs.add(SOrder("note"))
    // note carries no @Column, and ordering by it fails with NullPointerException.
    assertThrows(NullPointerException::class.java) { dao.execQuery(query) }
  }

  @Test
  fun countMatchesFiltersAndTable() {
    assertEquals(2L, dao.execCount(dao.select(listOf(SFilter("pages", SOps.GT, 420)))))
    val archive = dao.selectAll()
    archive.tableName = "book_archive"
    assertEquals(2L, dao.execCount(archive))
  }

  @Test
  fun relationQueryReturnsLinksOfIds() {
    SDatabase.use {
      execSQL("INSERT INTO book_author VALUES (1, 10), (1, 11), (2, 10), (3, 12)")
      execSQL("INSERT INTO friend VALUES (1, 2), (3, 1), (4, 5)")
    }
    fun link(first: String, second: String, vararg pairs: Pair<Long, Long>) =
      pairs.map { hashMapOf(first to it.first, second to it.second) }
    // With self false only id1 is matched: books 1 and 2 give three links, and book 3's link is
    // left out.
    assertEquals(link("book_id", "author_id", 1L to 10L, 1L to 11L, 2L to 10L),
        dao.relationQuery("book_author", "book_id", "author_id", false, arrayListOf(1, 2)))
    // With self true a row matches when either column holds the id, so (1, 2) and (3, 1) are
    // returned but (4, 5) is not.
    assertEquals(link("user_id", "friend_id", 1L to 2L, 3L to 1L),
        dao.relationQuery("friend", "user_id", "friend_id", true, arrayListOf(1)))
  }
}
