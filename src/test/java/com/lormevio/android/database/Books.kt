/*
 * Test fixtures. Book maps five properties to columns through @Column on their fields and leaves
 * note unmapped. BookDao binds Book to the table book. BookHelper opens an unnamed, in-memory
 * database at version 1 and runs books.sql through the stream execSQL extension when the database
 * is first created.
 */
package com.lormevio.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.lormevio.android.database.extensions.execSQL
import javax.persistence.Column

/**
 * 书籍实体，供范例与测试使用
 */
data class Book(
  @field:Column(name = "id", updatable = false) var id: Int? = null,
  @field:Column(name = "title") var title: String? = null,
  @field:Column(name = "author") var author: String? = null,
  @field:Column(name = "price") var price: Double? = null,
  @field:Column(name = "page_count") var pages: Int? = null,
  var note: String? = null
)

class BookDao : SAndroidDao<Book>(Book::class.java) {
  override fun tableName() = "book"
}

/**
 * 以 books.sql 建立的内存资料库
 */
class BookHelper(context: Context) : SQLiteOpenHelper(context, null, null, 1) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(BookHelper::class.java.getResourceAsStream("/books.sql")!!)
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
  }
}
